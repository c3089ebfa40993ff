/*
 * Disposal result for a DisposableEffect whose dispose step releases nothing.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class AuthDialogDisposableEffect : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
