/*
 * Click action that makes the held series the one selected for details, replacing any earlier
 * selection.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.Series

private class SelectSeriesForDetails(
    private val seriesItem: Series,
    val selectedSeriesForDetails: MutableState<Series?>
) : Function0<Unit> {
    override operator fun invoke() {
        selectedSeriesForDetails.value = this.seriesItem
    }
}
