/*
 * Removes one Continue Watching entry for the user and profile through AuthManager, identified by
 * its content ID and effective media ID.
 */
package com.example.ui.screens

import com.example.data.AuthManager
import com.example.data.ContinueWatchingItem
import com.example.data.UserProfileData

// Action to remove item from Continue Watching.
internal class RemoveContinueWatchingAction(
    private val currentUid: String,
    private val currentProfile: UserProfileData?,
    private val cwItem: ContinueWatchingItem
) {
    suspend fun run() {
        // A null profile falls back to an empty profile ID.
        val profileId = currentProfile?.id ?: ""
        AuthManager.removeContinueWatching(currentUid, profileId, cwItem.contentId, cwItem.effectiveMediaId)
    }
}
