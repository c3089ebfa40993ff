/*
 * Immutable channel record implementing java.io.Serializable, holding logo and stream URLs plus a
 * category string.
 */
package com.example.data

import java.io.Serializable

data class Channel(
    val id: String,
    val name: String,
    val logoUrl: String,
    val streamUrl: String,
    val category: String
) : Serializable
