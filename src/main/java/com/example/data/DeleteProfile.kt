/*
 * Removes a profile by id from one user's list in the shared profile map and persists the result.
 */
package com.example.data

internal suspend fun deleteProfileRequest(uid: String, profileId: String): Result<Unit> {
    val actualUid = uid.ifBlank { AuthManager._currentUser.value?.uid ?: "default_user" }
    val userProfs = AuthManager._profiles.value.toMutableMap()
    val list = userProfs[actualUid]?.toMutableList() ?: mutableListOf()

    // This check runs before removal, so an unknown profileId still returns success and rewrites
    // the list unchanged.
    if (list.size <= 1) {
        return Result.failure(Exception("لا يمكن حذف الملف الشخصي الوحيد المتبقي"))
    }

    list.removeAll { it.id == profileId }
    userProfs[actualUid] = list
    AuthManager._profiles.value = userProfs
    AuthManager.persistProfiles()
    return Result.success(Unit)
}
