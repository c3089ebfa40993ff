/*
 * Immutable Serializable episode record; duration is kept as a string, not a number.
 */
package com.example.data

import java.io.Serializable

data class Episode(
    val id: String,
    val title: String,
    val streamUrl: String,
    val duration: String
) : Serializable
