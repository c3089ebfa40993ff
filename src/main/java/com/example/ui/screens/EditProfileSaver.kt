/*
 * Saves the edit-profile dialog. save reads the name, avatar and PIN states and passes them to
 * AuthManager.updateProfile. It then closes the dialog and shows a toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.AuthManager
import com.example.data.UserProfileData

class EditProfileSaver(
    private val currentUid: String,
    private val profile: UserProfileData,
    private val context: Context,
    private val editNameState: MutableState<String>,
    private val editAvatarState: MutableState<String>,
    private val editPinState: MutableState<String>,
    private val showEditProfileDialogState: MutableState<Boolean>,
) {

    suspend fun save() {
        val name = editNameState.value.trim()
        val avatar = editAvatarState.value
        // A blank PIN is sent as null
        val pin = editPinState.value.ifBlank { null }
        AuthManager.updateProfile(currentUid, profile.id, name, avatar, pin)
        // Reached only after updateProfile returns; if it throws, the dialog stays open and no
        // toast shows.
        showEditProfileDialogState.value = false
        Toast.makeText(context, "تم حفظ التعديلات بنجاح", Toast.LENGTH_SHORT).show()
    }
}
