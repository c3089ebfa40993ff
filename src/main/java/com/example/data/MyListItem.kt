package com.example.data

/**
 * An entry of a profile's "my list".
 */
data class MyListItem(
    val contentId: String,
    val title: String,
    val posterUrl: String,
    val streamUrl: String,
    val type: String,
    val addedAt: Long
)
