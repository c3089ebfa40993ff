package com.example.data

import android.util.Log

// Background sync run after the user session is saved

internal suspend fun syncUserSession(userId: String) {
    // Background sync Continue Watching and MyList
    try {
        // If this throws, MyList sync is skipped and only a warning is logged.
        AuthManager.syncContinueWatchingFromApi(userId)
        AuthManager.syncMyListFromApi(userId, "")
    } catch (e: Exception) {
        Log.w("AuthManager", "Session save background sync error: ${e.message}")
    }
}
