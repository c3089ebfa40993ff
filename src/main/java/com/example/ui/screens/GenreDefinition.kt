/*
 * Pairs a genre name with optional movie and TV genre ids and keywords.
 */
package com.example.ui.screens

data class GenreDefinition(
    val name: String,
    val movieGenreId: Int?,
    val tvGenreId: Int?,
    val keywords: List<String>
)
