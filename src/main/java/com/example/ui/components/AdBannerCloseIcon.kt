/*
 * Supplies a ready-made close icon as a composable value: a 14 dp Close glyph tinted with the
 * muted text colour, with an Arabic content description for accessibility services.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.textMuted

internal val AdBannerCloseIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "إغلاق الإعلان",
                modifier = Modifier.size(14.dp),
                tint = textMuted
            )
        }
