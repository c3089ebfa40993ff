/*
 * Records playback progress for one title, saving it locally first and then sending it to the
 * remote API. IDs are normalised, and milliseconds become whole seconds. When no stream URL is
 * given, an embed URL is built. The item then moves to the front of the profile's Continue
 * Watching list, capped at 30, and the map is republished and persisted. The network step posts
 * JSON and falls back to a form POST when the reply body is blank. Because local saving happens
 * first, a failed request leaves the new progress in place.
 */
package com.example.data

import android.util.Log
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Remote API sync for Continue Watching: save playback progress

internal suspend fun savePlaybackProgressRequest(
    uid: String,
    profileId: String,
    mediaId: String,
    positionMs: Long,
    durationMs: Long,
    streamUrl: String,
    seasonNumber: Int,
    episodeNumber: Int,
    genres: List<String>,
    title: String,
    posterUrl: String,
    contentId: String
) {
    val effectiveUid = uid.ifBlank { AuthManager._currentUser.value?.uid ?: "default_user" }
    val effectiveProfileId = profileId.ifBlank { "default_profile" }
    val rawMediaId = mediaId.ifBlank { contentId }
    // Episode-style IDs keep only their second underscore-separated part, e.g. "ep_550_3" becomes
    // "550"; other IDs pass through unchanged.
    val effectiveMediaId = if (rawMediaId.startsWith("ep_")) rawMediaId.split("_").let { if (it.size >= 2) it[1] else rawMediaId } else rawMediaId

    // positionMs (milliseconds) is converted to progressSeconds (seconds)
    val progressSeconds = (positionMs / 1000).coerceAtLeast(0)
    // Integer division truncates, e.g. 1500 ms gives 1 s. Duration is floored at 1 s, so 800 ms or
    // 0 ms both become 1, and a negative position becomes 0.
    val totalDurationSeconds = (durationMs / 1000).coerceAtLeast(1)
    
    val effectiveStreamUrl = if (streamUrl.isNotBlank()) {
        streamUrl
    } else {
        // The TV form is chosen when both season and episode are positive, or when any genre
        // contains the marker text. For example, season 2 with episode 0 and no such genre yields
        // the movie URL.
        val isTv = (seasonNumber > 0 && episodeNumber > 0) || genres.any { it.contains("مسلسل") }
        if (isTv) {
            "https://vidsrc.to/embed/tv/$effectiveMediaId/$seasonNumber/$episodeNumber"
        } else {
            "https://vidsrc.to/embed/movie/$effectiveMediaId"
        }
    }

    val key = AuthManager.getMyListKey(effectiveUid, effectiveProfileId)
    val currentMap = AuthManager._continueWatching.value.toMutableMap()
    val currentList = currentMap[key]?.toMutableList() ?: mutableListOf()
    
    // Both stored ID fields are compared against the normalised ID; only the first match is found
    // and replaced.
    val existingIndex = currentList.indexOfFirst { it.contentId == effectiveMediaId || it.effectiveMediaId == effectiveMediaId }
    // The first two constructor arguments both receive the normalised ID, and a non-positive
    // durationMs is stored as 1 ms.
    val item = ContinueWatchingItem(
        effectiveMediaId,
        effectiveMediaId,
        title,
        posterUrl,
        effectiveStreamUrl,
        seasonNumber,
        episodeNumber,
        progressSeconds,
        totalDurationSeconds,
        positionMs,
        if (durationMs > 0) durationMs else 1L,
        genres,
        System.currentTimeMillis()
    )

    if (existingIndex >= 0) {
        currentList.removeAt(existingIndex)
    }
    // The newest progress goes to index 0; take(30) then drops the oldest entries beyond 30.
    currentList.add(0, item)
    currentMap[key] = currentList.take(30)
    AuthManager._continueWatching.value = currentMap
    AuthManager.persistContinueWatching()

    try {
        val jsonPayload = JSONObject()
        jsonPayload.put("action", "save_progress")
        jsonPayload.put("user_id", effectiveUid)
        jsonPayload.put("media_id", effectiveMediaId)
        jsonPayload.put("title", title)
        jsonPayload.put("poster_url", posterUrl)
        jsonPayload.put("season_number", seasonNumber)
        jsonPayload.put("episode_number", episodeNumber)
        jsonPayload.put("progress_seconds", progressSeconds)
        jsonPayload.put("total_duration_seconds", totalDurationSeconds)
        if (effectiveStreamUrl.isNotBlank()) {
            jsonPayload.put("stream_url", effectiveStreamUrl)
        }

        val jsonBody = jsonPayload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(AuthManager.CONTINUE_WATCHING_URL)
            .post(jsonBody)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", AuthManager.APP_USER_AGENT)
            .build()

        val response = AuthManager.httpClient.newCall(request).execute()
        val resBody = response.body?.string() ?: ""
        Log.d("AuthManager", "Save Continue Watching Progress Response: HTTP ${response.code} -> $resBody")

        // Empty JSON response: retry as a form-encoded request
        if (resBody.isBlank()) {
            // The form fallback sends numbers as strings and always includes stream_url.
            val formBody = FormBody.Builder()
                .add("action", "save_progress")
                .add("user_id", effectiveUid)
                .add("media_id", effectiveMediaId)
                .add("title", title)
                .add("poster_url", posterUrl)
                .add("season_number", seasonNumber.toString())
                .add("episode_number", episodeNumber.toString())
                .add("progress_seconds", progressSeconds.toString())
                .add("total_duration_seconds", totalDurationSeconds.toString())
                .add("stream_url", effectiveStreamUrl)
                .build()
            val formReq = Request.Builder().url(AuthManager.CONTINUE_WATCHING_URL).post(formBody).build()
            AuthManager.httpClient.newCall(formReq).execute().close()
        }
    } catch (e: Exception) {
        // Only the network step is guarded; the list update and persistence above have already
        // completed.
        Log.w("AuthManager", "Failed to send progress to remote API, local change preserved: ${e.localizedMessage}")
    }
}
