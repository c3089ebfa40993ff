package com.example.data

import android.util.Log
import com.example.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Repository {
    // Gemini's address; the JVM system property gemini.base.url points it elsewhere (tests: the stand-in in stubs/)
    private val GEMINI_BASE_URL = System.getProperty("gemini.base.url", "https://generativelanguage.googleapis.com")
    /**
     * The model is fixed in the path; the API key is appended as a query parameter per request.
     */
    private val GENERATE_CONTENT_URL = "$GEMINI_BASE_URL/v1beta/models/gemini-2.0-flash:generateContent"

    /**
     * Sends the chat (USER as "user", AI as "model") to Gemini and returns the reply's text; a
     * failure comes back as a short Arabic message, so the chat always gets an answer.
     */
    suspend fun askGemini(history: List<ChatMessage>, query: String): String = withContext(Dispatchers.IO) {
        try {
            // When the last history message already has the query's text, it is not added again;
            // otherwise the query is appended as a USER message. Only text is compared, so an AI
            // message with equal text also counts. An empty history sends the query alone.
            val messages = if (history.lastOrNull()?.text == query) history else history + ChatMessage("query", MessageSender.USER, query, "")
            val contents = JSONArray()
            for (message in messages) {
                contents.put(JSONObject().apply {
                    // Any sender other than USER is sent as "model".
                    put("role", if (message.sender == MessageSender.USER) "user" else "model")
                    put("parts", JSONArray().put(JSONObject().put("text", message.text)))
                })
            }
            val requestBody = JSONObject().put("contents", contents).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("$GENERATE_CONTENT_URL?key=${BuildConfig.GEMINI_API_KEY}")
                .post(requestBody)
                .build()
            // use closes the response whether parsing succeeds or throws.
            AuthManager.httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                // The body is read before the status check; a non-2xx status throws and the catch
                // turns it into the Arabic message.
                if (!response.isSuccessful) throw Exception("Gemini HTTP ${response.code}")
                // Only the first candidate's first part is returned; a missing field throws
                // JSONException, handled by the same catch.
                JSONObject(body).getJSONArray("candidates").getJSONObject(0)
                    .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
            }
        } catch (e: Exception) {
            Log.e("Repository", "Gemini request failed", e)
            AuthManager.formatArabicNetworkError(e)
        }
    }
}
