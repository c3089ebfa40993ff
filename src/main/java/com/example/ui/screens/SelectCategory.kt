/*
 * Click action that stores its category as the selected movie or series category, depending on the
 * active sub-tab.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private class SelectCategory(
    private val category: String,
    val activeSubTab: MutableState<String>,
    val selectedMovieCategory: MutableState<String>,
    val selectedSeriesCategory: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        // Any sub-tab value other than "movies" updates the series category.
        if (activeSubTab.value == "movies") {
            selectedMovieCategory.value = this.category
        } else {
            selectedSeriesCategory.value = this.category
        }
    }
}
