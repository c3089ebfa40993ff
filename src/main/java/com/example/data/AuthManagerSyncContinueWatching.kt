/*
 * Pulls a user's continue-watching list from CONTINUE_WATCHING_URL into _continueWatching, keyed
 * by getMyListKey of user and profile, and then calls persistContinueWatching. Only replies
 * starting with [ or { are parsed, and any error is just logged, which leaves the stored state as
 * it was.
 */
package com.example.data

import android.util.Log

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * مزامنة بيانات "المشاهدة مؤخراً" (Continue Watching) مع الـ API.
 */
internal suspend fun AuthManager.syncContinueWatchingRequest(uid: String, profileId: String) {
    withContext(Dispatchers.IO) {
        // A blank uid falls back to the signed-in user's uid, and with no such user the sync ends
        // before any request is made.
        val effectiveUid = if (uid.isBlank()) _currentUser.value?.uid ?: return@withContext else uid
        val effectiveProfileId = profileId.ifBlank { "default_profile" }
        try {
            // Only the user id is sent here, and the profile id is used just for the storage key.
            val url = "$CONTINUE_WATCHING_URL?action=get_list&user_id=${URLEncoder.encode(effectiveUid, "UTF-8")}"
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", APP_USER_AGENT)
                .build()
                
            val response = httpClient.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""
            Log.d("AuthManager", "Sync Continue Watching API Response: HTTP ${response.code} -> $bodyText")
            
            if (bodyText.isNotBlank() && (bodyText.startsWith("{") || bodyText.startsWith("["))) {
                val parsedList = mutableListOf<ContinueWatchingItem>()
                if (bodyText.startsWith("[")) {
                    val jsonArray = org.json.JSONArray(bodyText)
                    for (i in 0 until jsonArray.length()) {
                        parsedList.add(parseContinueWatchingItem(jsonArray.getJSONObject(i)))
                    }
                } else {
                    val jsonObj = org.json.JSONObject(bodyText)
                    // An object reply is searched for its array under data, then items, then list,
                    // and with none of these the list stays empty.
                    val dataArr = jsonObj.optJSONArray("data") ?: jsonObj.optJSONArray("items") ?: jsonObj.optJSONArray("list")
                    if (dataArr != null) {
                        for (i in 0 until dataArr.length()) {
                            parsedList.add(parseContinueWatchingItem(dataArr.getJSONObject(i)))
                        }
                    }
                }
                // An empty result never clears the stored list, so a server with no entries leaves
                // the local cache unchanged. The whole map is copied and reassigned, so the state
                // holder sees a new value.
                if (parsedList.isNotEmpty()) {
                    val key = getMyListKey(effectiveUid, effectiveProfileId)
                    val currentMap = _continueWatching.value.toMutableMap()
                    currentMap[key] = parsedList
                    _continueWatching.value = currentMap
                    persistContinueWatching()
                }
            }
        } catch (e: Exception) {
            Log.w("AuthManager", "Sync ContinueWatching API error (using local cache): ${e.localizedMessage}")
        }
    }
}
