/*
 * Syncs a user's continue-watching data, then their my-list data, from the API; an Exception is
 * logged, not rethrown.
 */
package com.example.data

import android.util.Log

internal suspend fun restoreUserSession(userId: String) {
    try {
        AuthManager.syncContinueWatchingFromApi(userId)
        AuthManager.syncMyListFromApi(userId, "")
    } catch (e: Exception) {
        Log.w("AuthManager", "Startup continue watching sync error: ${e.message}")
    }
}
