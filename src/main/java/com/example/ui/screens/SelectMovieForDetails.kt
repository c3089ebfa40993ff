/*
 * Click action that makes the held movie the one selected for details, replacing any earlier
 * selection.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.Movie

private class SelectMovieForDetails(
    private val movie: Movie,
    val selectedMovieForDetails: MutableState<Movie?>
) : Function0<Unit> {
    override operator fun invoke() {
        selectedMovieForDetails.value = this.movie
    }
}
