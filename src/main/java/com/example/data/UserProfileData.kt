package com.example.data

/**
 * One viewing profile of an account; a profile with a PIN is locked.
 */
data class UserProfileData(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val pinCode: String? = null,
    val isLocked: Boolean = false,
    val isKid: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
