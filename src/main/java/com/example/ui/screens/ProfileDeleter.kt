/*
 * Deletes one of the user's profiles through AuthManager.deleteProfile and then shows a short
 * toast. delete suspends, so it must run inside a coroutine.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.data.AuthManager
import com.example.data.UserProfileData

class ProfileDeleter(
    private val currentUid: String,
    private val profile: UserProfileData,
    private val context: Context,
) {

    suspend fun delete() {
        AuthManager.deleteProfile(currentUid, profile.id)
        Toast.makeText(context, "تم حذف البروفايل", Toast.LENGTH_SHORT).show()
    }
}
