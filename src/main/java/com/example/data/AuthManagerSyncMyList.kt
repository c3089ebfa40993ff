/*
 * Pulls the MyList items for a user and profile from MY_LIST_URL with action=get, stores them in
 * _myLists under getMyListKey's key, and then calls persistMyList. It follows the same steps as
 * the continue-watching sync, except that the profile id is also sent. Failures are only logged,
 * so the local list stays in use.
 */
package com.example.data

import android.util.Log

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * مزامنة "قائمتي" مع السيرفر.
 * Pulls the MyList items of the user and profile from the JSON API.
 */
internal suspend fun AuthManager.syncMyListRequest(uid: String, profileId: String) {
    withContext(Dispatchers.IO) {
        // With a blank uid the signed-in user's uid is used, and if there is none nothing is
        // requested. A blank profile id becomes default_profile in both the query and the key.
        val effectiveUid = if (uid.isBlank()) _currentUser.value?.uid ?: return@withContext else uid
        val effectiveProfileId = profileId.ifBlank { "default_profile" }
        try {
            // GET request to the JSON api
            val url = "$MY_LIST_URL?user_id=${URLEncoder.encode(effectiveUid, "UTF-8")}&profile_id=${URLEncoder.encode(effectiveProfileId, "UTF-8")}&action=get"
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", APP_USER_AGENT)
                .build()
                
            val response = httpClient.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""
            Log.d("AuthManager", "Sync MyList API Response: HTTP ${response.code} -> $bodyText")
            
            // Replies that do not start with [ or { are ignored, even valid JSON that has leading
            // whitespace.
            if (bodyText.isNotBlank() && (bodyText.startsWith("{") || bodyText.startsWith("["))) {
                val parsedList = mutableListOf<MyListItem>()
                if (bodyText.startsWith("[")) {
                    val jsonArray = org.json.JSONArray(bodyText)
                    for (i in 0 until jsonArray.length()) {
                        parsedList.add(parseMyListItem(jsonArray.getJSONObject(i)))
                    }
                } else {
                    val jsonObj = org.json.JSONObject(bodyText)
                    // For an object reply, the first array found under data, items or list is
                    // used, checked in that order.
                    val dataArr = jsonObj.optJSONArray("data") ?: jsonObj.optJSONArray("items") ?: jsonObj.optJSONArray("list")
                    if (dataArr != null) {
                        for (i in 0 until dataArr.length()) {
                            parsedList.add(parseMyListItem(dataArr.getJSONObject(i)))
                        }
                    }
                }
                // Only a non-empty list replaces the entry, so when the server returns none the
                // local items are kept.
                if (parsedList.isNotEmpty()) {
                    val key = getMyListKey(effectiveUid, effectiveProfileId)
                    val currentMap = _myLists.value.toMutableMap()
                    currentMap[key] = parsedList
                    _myLists.value = currentMap
                    persistMyList()
                }
            }
        } catch (e: Exception) {
            Log.w("AuthManager", "Sync MyList API error (using local cache): ${e.localizedMessage}")
        }
    }
}
