/*
 * Asks the server to send a one-time code to an email: a JSON post to SEND_OTP_URL is tried first,
 * and a form post only if its reply body is blank. The chosen reply and its HTTP code go to
 * parseOtpResponse, whose Result is returned, and any exception becomes a failed Result. The
 * blocking calls run on Dispatchers.IO.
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
 * دالة لإرسال رمز التحقق (OTP) إلى الإيميل عبر الـ API.
 */
internal suspend fun AuthManager.sendOtpRequest(email: String, username: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val json = org.json.JSONObject().apply {
            put("email", email.trim())
            // A blank username is left out of the JSON, while the form fallback always sends the
            // field, even when it is empty.
            if (username.isNotBlank()) put("username", username.trim())
        }
        
        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(SEND_OTP_URL)
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", APP_USER_AGENT)
            .build()
            
        val response = httpClient.newCall(request).execute()
        // A missing body counts as empty, which sends the request down the form fallback.
        val resBody = response.body?.string() ?: ""
        Log.d("AuthManager", "Send OTP Response: HTTP ${response.code} -> $resBody")
        
        if (resBody.isBlank()) {
            // Fallback to a form payload when the JSON request gets an empty response
            val formBody = FormBody.Builder()
                .add("email", email.trim())
                .add("username", username.trim())
                .build()
            val formReq = Request.Builder()
                .url(SEND_OTP_URL)
                .post(formBody)
                .build()
            val formRes = httpClient.newCall(formReq).execute()
            val formResBody = formRes.body?.string() ?: ""
            parseOtpResponse(formResBody, formRes.code, false)
        } else {
            parseOtpResponse(resBody, response.code, false)
        }
    } catch (e: Exception) {
        Log.e("AuthManager", "Send OTP Error", e)
        // The exception is logged in full, but the caller only gets the formatted message.
        Result.failure(Exception(formatArabicNetworkError(e)))
    }
}
