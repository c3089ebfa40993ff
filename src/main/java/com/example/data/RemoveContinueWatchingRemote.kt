/*
 * Removes a Continue Watching entry locally first, then asks the remote API to remove it too. The
 * function copies the per-user, per-profile list from AuthManager's shared map, drops the matching
 * entries, and republishes and persists the map only if something was removed. The remote call
 * always runs: a JSON POST, resent as a form POST when the reply body is blank. Network errors are
 * logged and swallowed, so the local removal stands either way.
 */
package com.example.data

import android.util.Log
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Remote API sync for Continue Watching: remove an item

internal suspend fun removeContinueWatchingRequest(uid: String, profileId: String, mediaId: String, contentId: String) {
    val effectiveUid = uid.ifBlank { AuthManager._currentUser.value?.uid ?: "default_user" }
    val effectiveProfileId = profileId.ifBlank { "default_profile" }
    // A blank mediaId falls back to contentId, so the match below can still find entries stored
    // under either ID.
    val effectiveMediaId = mediaId.ifBlank { contentId }
    val key = AuthManager.getMyListKey(effectiveUid, effectiveProfileId)

    // Works on copies and assigns a new map, so the value in _continueWatching is replaced rather
    // than mutated in place.
    val currentMap = AuthManager._continueWatching.value.toMutableMap()
    val currentList = currentMap[key]?.toMutableList() ?: mutableListOf()
    // Removes every entry matching either ID, so duplicates go in one pass; removeAll returns true
    // only if at least one entry was dropped.
    val removed = currentList.removeAll { it.contentId == contentId || it.effectiveMediaId == effectiveMediaId }
    // When nothing matched, the local state and its persisted copy are left untouched, but the
    // remote request is still sent.
    if (removed) {
        currentMap[key] = currentList
        AuthManager._continueWatching.value = currentMap
        AuthManager.persistContinueWatching()
    }

    try {
        val jsonPayload = JSONObject()
        jsonPayload.put("action", "remove")
        jsonPayload.put("user_id", effectiveUid)
        jsonPayload.put("media_id", effectiveMediaId)
        jsonPayload.put("content_id", contentId)

        val jsonBody = jsonPayload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(AuthManager.CONTINUE_WATCHING_URL)
            .post(jsonBody)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", AuthManager.APP_USER_AGENT)
            .build()

        // execute() blocks the calling coroutine's thread until the server answers.
        val response = AuthManager.httpClient.newCall(request).execute()
        val resBody = response.body?.string() ?: ""
        Log.d("AuthManager", "Remove Continue Watching Remote API: HTTP ${response.code} -> $resBody")

        // Empty JSON response: retry as a form-encoded request
        if (resBody.isBlank()) {
            val formBody = FormBody.Builder()
                .add("action", "remove")
                .add("user_id", effectiveUid)
                .add("media_id", effectiveMediaId)
                .add("content_id", contentId)
                .build()
            val formReq = Request.Builder().url(AuthManager.CONTINUE_WATCHING_URL).post(formBody).build()
            // The fallback reply is closed unread; its status is not checked or logged.
            AuthManager.httpClient.newCall(formReq).execute().close()
        }
    } catch (e: Exception) {
        Log.w("AuthManager", "Failed to remove ContinueWatching on remote API: ${e.localizedMessage}")
    }
}
