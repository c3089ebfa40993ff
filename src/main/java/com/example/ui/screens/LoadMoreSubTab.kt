/*
 * Runs the load-more callback for the active sub-tab and clears the button's loading flag whether
 * it succeeds, fails or is cancelled.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private class LoadMoreSubTab(
    private val onLoadMore: suspend (String) -> Unit,
    val activeSubTab: MutableState<String>,
    val isButtonLoading: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            onLoadMore(activeSubTab.value)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so it still propagates to the coroutine; other failures are
            // only printed.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            isButtonLoading.value = false
        }
    }
}
