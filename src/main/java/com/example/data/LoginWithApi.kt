/*
 * Sends a JSON login request for a username or email plus password and hands the HTTP status and
 * body to AuthManager.parseAuthResponse, which builds the Result<UserProfile>. OkHttp's execute is
 * synchronous, so the calling thread waits for the reply. Any exception becomes a failure whose
 * message comes from formatArabicNetworkError.
 */
package com.example.data

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun loginWithApiRequest(context: Context?, identifier: String, password: String): Result<UserProfile> {
    // With a null context no initialization happens here, so the call relies on AuthManager having
    // been set up earlier.
    if (context != null) AuthManager.ensureInitialized(context)
    return try {
        val cleanIdentifier = identifier.trim()
        val jsonBody = JSONObject().apply {
            put("username", cleanIdentifier)
            put("password", password)
        }
        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(AuthManager.LOGIN_URL)
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", AuthManager.APP_USER_AGENT)
            .build()

        val response = AuthManager.httpClient.newCall(request).execute()
        val statusCode = response.code
        val resBody = response.body?.string() ?: ""
        // The body may carry session credentials, so only the status is logged
        android.util.Log.d("AuthManager", "Login API Response: HTTP $statusCode")

        val fallbackUsername = if (cleanIdentifier.contains("@")) cleanIdentifier.substringBefore("@") else cleanIdentifier
        val fallbackEmail = if (cleanIdentifier.contains("@")) cleanIdentifier else ""
        AuthManager.parseAuthResponse(resBody, statusCode, fallbackUsername, fallbackEmail, false, context)
    } catch (e: Exception) {
        android.util.Log.e("AuthManager", "Login API Error", e)
        Result.failure(Exception(AuthManager.formatArabicNetworkError(e)))
    }
}
