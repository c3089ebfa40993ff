/*
 * Updates one profile's name, avatar and PIN in AuthManager's per-account profile map, publishes a
 * new map through the flow, and then persists it. An unknown profile id returns a failure and
 * changes nothing.
 */
package com.example.data

internal suspend fun updateProfileRequest(
    uid: String,
    name: String,
    avatarUrl: String?,
    pinCode: String?,
    profileId: String
): Result<UserProfileData> {
    // A blank uid falls back to the signed-in user's uid, or to "default_user" when nobody is
    // signed in.
    val actualUid = uid.ifBlank { AuthManager._currentUser.value?.uid ?: "default_user" }
    // The map and the list are copies, so the flow receives a new value rather than a mutated old
    // one.
    val userProfs = AuthManager._profiles.value.toMutableMap()
    val list = userProfs[actualUid]?.toMutableList() ?: mutableListOf()
    val index = list.indexOfFirst { it.id == profileId }
    if (index < 0) {
        return Result.failure(Exception("الملف الشخصي غير موجود"))
    }

    // A blank PIN is stored as null and unlocks the profile.
    val pin = pinCode?.trim()?.takeIf { it.isNotBlank() }
    // Example: a PIN of " 1234 " is stored as "1234" with isLocked true, while "  " becomes null
    // with isLocked false.
    val updated = list[index].copy(name = name.trim(), avatarUrl = avatarUrl, pinCode = pin, isLocked = pin != null)
    list[index] = updated
    userProfs[actualUid] = list
    AuthManager._profiles.value = userProfs
    // Persists the same map that was just published to the flow.
    AuthManager.persistProfiles()
    return Result.success(updated)
}
