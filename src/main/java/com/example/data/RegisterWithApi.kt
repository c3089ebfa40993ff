/*
 * Posts the trimmed username and email plus the untrimmed password as JSON to the registration
 * endpoint. The reply goes through AuthManager.parseAuthResponse with the registration flag set to
 * true. The call runs synchronously on the shared client, and any exception, including network
 * errors, becomes a failure whose message comes from formatArabicNetworkError.
 */
package com.example.data

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun registerWithApiRequest(context: Context?, username: String, email: String, password: String): Result<UserProfile> {
    if (context != null) AuthManager.ensureInitialized(context)
    return try {
        val jsonBody = JSONObject().apply {
            put("username", username.trim())
            put("email", email.trim())
            // The password is sent exactly as given, so leading or trailing spaces count.
            put("password", password)
        }
        val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(AuthManager.REGISTER_URL)
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", AuthManager.APP_USER_AGENT)
            .build()

        val response = AuthManager.httpClient.newCall(request).execute()
        val statusCode = response.code
        val resBody = response.body?.string() ?: ""
        // The body may carry session credentials, so only the status is logged
        android.util.Log.d("AuthManager", "Register API Response: HTTP $statusCode")

        // The fallbacks passed here are the username and email as given, not the trimmed values
        // sent in the body.
        AuthManager.parseAuthResponse(resBody, statusCode, username, email, true, context)
    } catch (e: Exception) {
        android.util.Log.e("AuthManager", "Register API Error", e)
        Result.failure(Exception(AuthManager.formatArabicNetworkError(e)))
    }
}
