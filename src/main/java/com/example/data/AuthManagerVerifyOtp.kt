/*
 * Checks an e-mail OTP against the verify endpoint by sending it as JSON. If the reply body is
 * blank, it repeats the check once as a form post. Whichever body is used goes to
 * parseVerifyResponse, together with the HTTP code, e-mail, username, password and context, and
 * that call builds the Result. The requests block the calling thread through execute. Any
 * exception becomes a failure carrying formatArabicNetworkError's text.
 */
package com.example.data

import android.content.Context
import android.util.Log

import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * Checks the OTP of the e-mail through the API.
 */
internal suspend fun AuthManager.verifyOtpRequest(context: Context?, email: String, otp: String, username: String, password: String): Result<UserProfile?> {
    return try {
        val json = org.json.JSONObject().apply {
            put("email", email.trim())
            put("otp", otp.trim())
            // The JSON request sends the username key only when it is non-blank. The form fallback
            // always sends it, even when empty.
            if (username.isNotBlank()) put("username", username.trim())
        }

        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(VERIFY_OTP_URL)
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", APP_USER_AGENT)
            .build()

        val response = httpClient.newCall(request).execute()
        // A missing body reads as an empty string, which counts as blank below and triggers the
        // form retry.
        val resBody = response.body?.string() ?: ""
        // Only the status code is logged, not the body.
        Log.d("AuthManager", "Verify OTP Response: HTTP ${response.code}")

        // Only a blank body triggers the retry; an error status that carries body text goes
        // straight to parsing.
        if (resBody.isBlank()) {
            // Fallback to a form payload when the JSON request gets an empty response
            val formBody = FormBody.Builder()
                .add("email", email.trim())
                .add("otp", otp.trim())
                .add("username", username.trim())
                .build()
            // The form request carries neither the Accept nor the User-Agent header that the JSON
            // request sets.
            val formReq = Request.Builder()
                .url(VERIFY_OTP_URL)
                .post(formBody)
                .build()
            val formRes = httpClient.newCall(formReq).execute()
            val formResBody = formRes.body?.string() ?: ""
            // The form reply is parsed even if it is blank as well; there is no further retry.
            parseVerifyResponse(formResBody, formRes.code, email, username, password, context)
        } else {
            parseVerifyResponse(resBody, response.code, email, username, password, context)
        }
    } catch (e: Exception) {
        Log.e("AuthManager", "Verify OTP Error", e)
        // Any exception, including one thrown inside parseVerifyResponse, becomes a failure that
        // holds only the formatted message.
        Result.failure(Exception(formatArabicNetworkError(e)))
    }
}
