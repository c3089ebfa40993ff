/*
 * Holds an avatar's identifier, display name and image URL as immutable values.
 */
package com.example.data

data class AvatarItem(
    val id: String,
    val name: String,
    val imageUrl: String
)
