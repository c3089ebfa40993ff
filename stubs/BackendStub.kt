/*
 * Stand-in for the app's JSON backend (the .php endpoints under /api/) and for Gemini's generateContent endpoint,
 * which can't be had here. Plain HTTP on 127.0.0.1, state in memory, JDK's own HTTP server.
 * Tests and the start (AppHost) run it in-process and point the app at it with the system
 * properties api.base.url and gemini.base.url. An OTP is "sent" by writing it to the log and to
 * the mail box (lastOtp).
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStub private constructor(private val server: HttpServer) {
    private class User(val id: String, val username: String, val email: String, val password: String) {
        fun toJson(): JSONObject = JSONObject().put("user_id", id).put("username", username).put("email", email)
            .put("plan", "VIP").put("subscription_active", true)
    }

    private val users = mutableListOf<User>()
    private val mailBox = mutableMapOf<String, String>()
    private val myLists = mutableMapOf<String, MutableList<JSONObject>>()
    private val continueWatching = mutableMapOf<String, MutableList<JSONObject>>()
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The last OTP "sent" to this e-mail. */
    @Synchronized fun lastOtp(email: String): String? = mailBox[email.trim().lowercase()]

    /** Content ids of a profile's list, as the server holds them. */
    @Synchronized fun myList(userId: String, profileId: String): List<String> =
        myLists[listKey(userId, profileId)].orEmpty().map { it.getString("content_id") }

    /** Items of a user's continue-watching list, as the server holds them. */
    @Synchronized fun continueWatching(userId: String): List<JSONObject> = continueWatching[userId].orEmpty().toList()

    @Synchronized fun reset() {
        users.clear(); mailBox.clear(); myLists.clear(); continueWatching.clear()
    }

    private fun listKey(userId: String, profileId: String) = "$userId/$profileId"

    /**
     * Any path ending in :generateContent gets a 200 reply here, with no API key check. The Gemini
     * API, by contrast, refuses a request that lacks a valid key.
     */
    @Synchronized private fun handle(path: String, method: String, p: Map<String, String>): Pair<Int, JSONObject> = when (path) {
        "/api/register.php" -> register(p)
        "/api/login.php" -> login(p)
        "/api/send_otp.php" -> sendOtp(p)
        "/api/verify_otp.php" -> verifyOtp(p)
        "/api/my_list.php" -> myListAction(if (method == "GET") p["action"] ?: "get" else p["action"].orEmpty(), p)
        "/api/continue_watching.php" -> continueWatchingAction(if (method == "GET") p["action"] ?: "get_list" else p["action"].orEmpty(), p)
        else -> if (path.endsWith(":generateContent")) 200 to geminiReply(p) else fail(404, "not found")
    }

    private fun fail(code: Int, message: String, errorCode: String? = null) =
        code to JSONObject().put("success", false).put("message", message).apply { if (errorCode != null) put("code", errorCode) }

    private fun ok(data: Any? = null, message: String = "ok") =
        200 to JSONObject().put("success", true).put("message", message).apply { if (data != null) put("data", data) }

    private fun findUser(identifier: String): User? =
        users.find { it.username.equals(identifier, true) || it.email.equals(identifier, true) }

    private fun register(p: Map<String, String>): Pair<Int, JSONObject> {
        val username = p["username"].orEmpty().trim()
        val email = p["email"].orEmpty().trim()
        val password = p["password"].orEmpty()
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) return fail(400, "يرجى ملء جميع الحقول المطلوبة")
        if (findUser(username) != null || findUser(email) != null) return fail(409, "هذا الحساب مسجل مسبقاً", "USER_EXISTS")
        val user = User("u${users.size + 1}", username, email, password)
        users.add(user)
        return ok(user.toJson(), "تم إنشاء الحساب")
    }

    private fun login(p: Map<String, String>): Pair<Int, JSONObject> {
        val user = findUser(p["username"].orEmpty().trim()) ?: return fail(404, "الحساب غير مسجل في النظام")
        if (user.password != p["password"]) return fail(401, "كلمة المرور غير صحيحة")
        return ok(user.toJson(), "تم تسجيل الدخول")
    }

    private fun sendOtp(p: Map<String, String>): Pair<Int, JSONObject> {
        val email = p["email"].orEmpty().trim().lowercase()
        if (!email.contains("@")) return fail(400, "invalid email")
        val code = (100000 + random.nextInt(900000)).toString()
        mailBox[email] = code
        println("BackendStub: OTP for $email is $code")
        return ok(message = "تم إرسال رمز التحقق إلى $email")
    }

    private fun verifyOtp(p: Map<String, String>): Pair<Int, JSONObject> {
        val email = p["email"].orEmpty().trim().lowercase()
        if (mailBox[email] == null || mailBox[email] != p["otp"].orEmpty().trim()) return fail(400, "invalid otp")
        mailBox.remove(email)
        return ok(findUser(email)?.toJson(), "تم التحقق")
    }

    private fun myListAction(action: String, p: Map<String, String>): Pair<Int, JSONObject> {
        val userId = p["user_id"].orEmpty()
        if (userId.isEmpty()) return fail(400, "user_id missing")
        val list = myLists.getOrPut(listKey(userId, p["profile_id"].orEmpty())) { mutableListOf() }
        val contentId = p["content_id"].orEmpty()
        return when (action) {
            "get" -> ok(JSONArray(list))
            "add" -> {
                list.removeAll { it.getString("content_id") == contentId }
                list.add(0, JSONObject().put("content_id", contentId).put("title", p["title"].orEmpty())
                    .put("poster_url", p["poster_url"].orEmpty()).put("stream_url", p["stream_url"].orEmpty())
                    .put("type", p["type"] ?: "movie").put("added_at", System.currentTimeMillis()))
                ok()
            }
            "remove" -> { list.removeAll { it.getString("content_id") == contentId }; ok() }
            else -> fail(400, "unknown action")
        }
    }

    private fun continueWatchingAction(action: String, p: Map<String, String>): Pair<Int, JSONObject> {
        val userId = p["user_id"].orEmpty()
        if (userId.isEmpty()) return fail(400, "user_id missing")
        val list = continueWatching.getOrPut(userId) { mutableListOf() }
        val mediaId = p["media_id"].orEmpty().ifEmpty { p["content_id"].orEmpty() }
        return when (action) {
            "get_list" -> ok(JSONArray(list))
            "save_progress" -> {
                list.removeAll { it.getString("media_id") == mediaId }
                list.add(0, JSONObject().put("media_id", mediaId).put("title", p["title"].orEmpty())
                    .put("poster_url", p["poster_url"].orEmpty()).put("stream_url", p["stream_url"].orEmpty())
                    .put("season_number", p["season_number"]?.toIntOrNull() ?: 0)
                    .put("episode_number", p["episode_number"]?.toIntOrNull() ?: 0)
                    .put("progress_seconds", p["progress_seconds"]?.toLongOrNull() ?: 0L)
                    .put("total_duration_seconds", p["total_duration_seconds"]?.toLongOrNull() ?: 0L))
                ok()
            }
            "remove" -> { list.removeAll { it.getString("media_id") == mediaId }; ok() }
            else -> fail(400, "unknown action")
        }
    }

    /** Answers from the contents it was sent: the last question and how many turns it saw. */
    private fun geminiReply(p: Map<String, String>): JSONObject {
        val contents = JSONArray(p["contents"] ?: "[]")
        val turns = (0 until contents.length()).map { contents.getJSONObject(it) }
        val question = turns.lastOrNull { it.optString("role") == "user" }
            ?.getJSONArray("parts")?.getJSONObject(0)?.optString("text").orEmpty()
        // The answer is built from the request alone, from the last user question and the number
        // of turns. The Gemini API would instead return text written by the model.
        val text = "سألت: «$question» (${turns.size} رسائل في المحادثة)"
        return JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
            JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text))))))
    }

    private fun exchange(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = mutableMapOf<String, String>()
        ex.requestURI.rawQuery?.let { params.putAll(decodeForm(it)) }
        if (body.trim().startsWith("{")) {
            val json = JSONObject(body)
            json.keys().forEach { params[it] = json.get(it).toString() }
        } else if (body.isNotBlank()) {
            params.putAll(decodeForm(body))
        }
        val (code, answer) = handle(ex.requestURI.path, ex.requestMethod, params)
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decodeForm(form: String): Map<String, String> = form.split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    companion object {
        /** Starts the stand-in on 127.0.0.1 at this port (0: a free one). */
        fun start(port: Int): BackendStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = BackendStub(server)
            server.createContext("/") { ex ->
                try {
                    stub.exchange(ex)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ex.sendResponseHeaders(500, -1)
                } finally {
                    ex.close()
                }
            }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            server.start()
            return stub
        }
    }
}
