package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.Movie

private class SelectMovieForDetails7(
    private val movie: Movie,
    val selectedMovieForDetails: MutableState<Movie?>
) : Function0<Unit> {
    override operator fun invoke() {
        // Stores this movie as the selection, so readers of that state see it next.
        selectedMovieForDetails.value = this.movie
    }
}
