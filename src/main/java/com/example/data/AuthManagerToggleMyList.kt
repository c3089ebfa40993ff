/*
 * Flips whether a title is in a user's MyList for one profile. The local list in _myLists is
 * changed and saved with persistMyList first, and then the same add or remove is posted to
 * MY_LIST_URL as JSON, with a form post only when the JSON reply body is blank. Remote errors are
 * logged and never undo the local change, so the Result is always success, holding true when the
 * item is now in the list.
 */
package com.example.data

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * إضافة / حذف محتوى من قائمة "قائمتي".
 * Toggles if item is added to the user's MyList for current profile.
 * Instant offline/online sync approach: Updates local persistence first, then sends to API live endpoint.
 */
internal suspend fun AuthManager.toggleMyListRequest(uid: String, profileId: String, contentId: String, title: String, posterUrl: String, streamUrl: String, type: String): Result<Boolean> = withContext(Dispatchers.IO) {
    // The local key is built from the ids as given, and the defaults for blank ids below apply
    // only to the remote call.
    val key = getMyListKey(uid, profileId)
    val currentMap = _myLists.value.toMutableMap()
    val currentList = currentMap[key]?.toMutableList() ?: mutableListOf()
    
    // Matching is by contentId alone, so toggling the same id a second time removes it whatever
    // the other fields hold.
    val existingIndex = currentList.indexOfFirst { it.contentId == contentId }
    val isNowAdded: Boolean
    
    if (existingIndex >= 0) {
        currentList.removeAt(existingIndex)
        isNowAdded = false
    } else {
        val item = MyListItem(
            contentId = contentId,
            title = title,
            posterUrl = posterUrl,
            streamUrl = streamUrl,
            type = type,
            addedAt = System.currentTimeMillis()
        )
        // New items go to the front, so the list runs newest first, and addedAt comes from the
        // device clock.
        currentList.add(0, item) // add at beginning
        isNowAdded = true
    }
    
    // Update local memory state & persistence
    currentMap[key] = currentList
    _myLists.value = currentMap
    persistMyList()
    
    // Sync live toggle backend API
    try {
        // Unlike the sync calls, a blank uid with no signed-in user still posts, using
        // default_user.
        val effectiveUid = if (uid.isBlank()) _currentUser.value?.uid ?: "default_user" else uid
        val effectiveProfileId = profileId.ifBlank { "default_profile" }
        val actionPath = if (isNowAdded) "add" else "remove"
        
        val jsonBody = org.json.JSONObject().apply {
            put("action", actionPath)
            put("user_id", effectiveUid)
            put("profile_id", effectiveProfileId)
            put("content_id", contentId)
            put("title", title)
            put("poster_url", posterUrl)
            put("stream_url", streamUrl)
            put("type", type)
        }
        
        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(MY_LIST_URL)
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", APP_USER_AGENT)
            .build()
            
        val resp = httpClient.newCall(request).execute()
        val body = resp.body?.string() ?: ""
        Log.d("AuthManager", "Toggle MyList Remote API ($actionPath): HTTP ${resp.code} -> $body")
        
        // Try fallback form format if the json request gets an empty response
        if (body.isBlank()) {
            // The form fallback carries the same fields but no Accept or User-Agent header.
            val formBody = FormBody.Builder()
                .add("action", actionPath)
                .add("user_id", effectiveUid)
                .add("profile_id", effectiveProfileId)
                .add("content_id", contentId)
                .add("title", title)
                .add("poster_url", posterUrl)
                .add("stream_url", streamUrl)
                .add("type", type)
                .build()
            val formRequest = Request.Builder()
                .url(MY_LIST_URL)
                .post(formBody)
                .build()
            // The form reply is not read, and closing it releases the response.
            httpClient.newCall(formRequest).execute().close()
        }
    } catch (e: Exception) {
        // the local change stays even if the remote sync fails
        Log.w("AuthManager", "Failed to sync MyList to remote API, local change preserved: ${e.localizedMessage}")
    }
    
    // This is reached even after a remote failure, since the catch only logs.
    Result.success(isNowAdded)
}
