/*
 * Appends a new profile to one user's list in AuthManager's shared profile map and persists it,
 * failing once five profiles exist.
 */
package com.example.data

internal suspend fun createProfileRequest(
    uid: String,
    name: String,
    avatarUrl: String?,
    pinCode: String?,
    isKid: Boolean
): Result<UserProfileData> {
    // A blank uid falls back to the current user's uid, then to a fixed default.
    val actualUid = uid.ifBlank { AuthManager._currentUser.value?.uid ?: "default_user" }
    val userProfs = AuthManager._profiles.value.toMutableMap()
    val list = userProfs[actualUid]?.toMutableList() ?: mutableListOf()

    if (list.size >= 5) {
        return Result.failure(Exception("الحد الأقصى للملفات الشخصية هو 5 ملفات"))
    }

    // A PIN that is blank after trimming is stored as null and leaves the profile unlocked.
    val newProfile = UserProfileData(
        id = "profile_${System.currentTimeMillis()}",
        name = name.trim(),
        avatarUrl = avatarUrl,
        pinCode = pinCode?.trim()?.takeIf { it.isNotBlank() },
        isLocked = !pinCode.isNullOrBlank(),
        isKid = isKid,
        createdAt = System.currentTimeMillis()
    )

    list.add(newProfile)
    userProfs[actualUid] = list
    AuthManager._profiles.value = userProfs
    AuthManager.persistProfiles()
    return Result.success(newProfile)
}
