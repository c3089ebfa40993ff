package com.example.data

/**
 * The signed-in account as AuthManager keeps it in its session.
 */
data class UserProfile(
    val uid: String,
    val username: String,
    val email: String,
    val plan: String,
    val subscriptionActive: Boolean,
    val isLoggedIn: Boolean
)
