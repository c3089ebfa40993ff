/*
 * Keeps the signed-in user, their sub-profiles, per-profile saved lists and continue-watching
 * history in memory as StateFlows, and mirrors them into one private SharedPreferences file as
 * JSON strings. init must run with a Context before any load or persist helper does anything;
 * until then each of them returns early. The login, register and OTP entry points switch to a
 * background dispatcher and delegate to request helpers. The parse functions turn raw server
 * bodies into Result values, and on success they call saveUserSession, which updates preferences,
 * the current-user flow and the default profile. Flows handed to callers are views keyed by uid,
 * or by the uid_profileId string from getMyListKey.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so every caller in the process shares the same preferences handle, HTTP client
 * and flows.
 */
object AuthManager {
    private const val TAG = "AuthManager"
    /**
     * The session keys are written together by saveUserSession and cleared together by signOut.
     * Each of the three *_DATA keys further down holds one JSON object serialized from one flow
     * map.
     */
    private const val PREFS_NAME = "hayya_user_preferences"
    private const val KEY_USER_ID = "pref_user_id"
    private const val KEY_USERNAME = "pref_username"
    private const val KEY_EMAIL = "pref_email"
    private const val KEY_PLAN = "pref_plan"
    private const val KEY_SUBSCRIPTION_ACTIVE = "pref_sub_active"
    private const val KEY_IS_LOGGED_IN = "pref_is_logged_in"
    private const val KEY_RAW_USER_DATA = "pref_raw_user_data"

    // The backend's address; the JVM system property api.base.url points it elsewhere (tests: the stand-in in stubs/)
    private val API_BASE_URL = System.getProperty("api.base.url", "https://api.media-portal.example")
    /**
     * These URLs are built once, when the object is first accessed, so setting api.base.url after
     * that point does not change them.
     */
    internal val LOGIN_URL = "$API_BASE_URL/api/login.php"
    internal val REGISTER_URL = "$API_BASE_URL/api/register.php"
    internal val SEND_OTP_URL = "$API_BASE_URL/api/send_otp.php"
    internal val VERIFY_OTP_URL = "$API_BASE_URL/api/verify_otp.php"
    internal val MY_LIST_URL = "$API_BASE_URL/api/my_list.php"
    internal val CONTINUE_WATCHING_URL = "$API_BASE_URL/api/continue_watching.php"
    internal val APP_USER_AGENT = "HayyaShootApp/1.2"

    /**
     * One shared client with 15-second connect, read and write timeouts; the request helpers use
     * it for their calls.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Null until init runs. Every load and persist helper returns early while it is null, so
     * writes made before init update only the in-memory flows and are not stored.
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Single source of the signed-in user, where null means signed out. currentUserFlow and
     * currentUser below are two read-only views of this same flow.
     */
    internal val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUserFlow: StateFlow<UserProfile?> = _currentUser.asStateFlow()
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()

    /**
     * The null check makes this idempotent: only the first call opens the preferences and restores
     * the session, profiles, lists and history, in that order. applicationContext is stored rather
     * than the caller's Context, so no Activity is held.
     */
    fun init(context: Context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            loadUserSession()
            loadProfiles()
            loadMyList()
            loadContinueWatching()
        }
    }

    /**
     * Initializes lazily from whatever Context a public call passes. With no Context and no
     * earlier init it does nothing, and persistence stays off for that call.
     */
    internal fun ensureInitialized(context: Context? = null): Unit {
        if (sharedPreferences == null && context != null) {
            init(context)
        }
    }

    /**
     * Rebuilds the UserProfile only when the logged-in flag is set and at least one of user id or
     * username is non-blank. A missing plan or subscription flag falls back to VIP and true, the
     * same defaults saveUserSession uses.
     */
    private fun loadUserSession(): Unit {
        val prefs = sharedPreferences ?: return
        val isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        if (isLoggedIn) {
            val userId = prefs.getString(KEY_USER_ID, "") ?: ""
            val username = prefs.getString(KEY_USERNAME, "") ?: ""
            val email = prefs.getString(KEY_EMAIL, "") ?: ""
            val plan = prefs.getString(KEY_PLAN, "VIP") ?: "VIP"
            val subActive = prefs.getBoolean(KEY_SUBSCRIPTION_ACTIVE, true)

            if (userId.isNotBlank() || username.isNotBlank()) {
                _currentUser.value = UserProfile(userId, username, email, plan, subActive, true)
                Log.d(TAG, "Restored user session for: $username ($userId)")
                // Launched on a fresh IO-dispatched scope, so init returns without waiting for
                // restoreUserSession to finish.
                CoroutineScope(Dispatchers.IO).launch {
                    restoreUserSession(userId)
                }
            }
        }
    }

    /**
     * Stores the session, publishes it on _currentUser, makes sure the user has at least one
     * sub-profile, and then starts syncUserSession in the background. rawJson is written only when
     * it is non-blank, so a raw payload saved earlier survives a call that passes none.
     */
    fun saveUserSession(
        context: Context? = null,
        userId: String,
        username: String,
        email: String = "",
        plan: String = "VIP",
        subscriptionActive: Boolean = true,
        rawJson: String? = null
    ) {
        ensureInitialized(context)
        // apply() writes asynchronously. The flow update below runs whether or not preferences
        // exist.
        sharedPreferences?.edit()?.apply {
            putString(KEY_USER_ID, userId)
            putString(KEY_USERNAME, username)
            putString(KEY_EMAIL, email)
            putString(KEY_PLAN, plan)
            putBoolean(KEY_SUBSCRIPTION_ACTIVE, subscriptionActive)
            putBoolean(KEY_IS_LOGGED_IN, true)
            if (!rawJson.isNullOrBlank()) {
                putString(KEY_RAW_USER_DATA, rawJson)
            }
            apply()
        }

        val profile = UserProfile(userId, username, email, plan, subscriptionActive, true)
        _currentUser.value = profile
        // Adds a profile only when this uid has none yet, so repeated logins do not create
        // duplicate profiles.
        ensureDefaultProfile(userId, username)

        CoroutineScope(Dispatchers.IO).launch {
            syncUserSession(userId)
        }
    }

    /**
     * Removes the identity keys and the raw payload, but writes explicit false flags instead of
     * removing them. Profiles, saved lists and history stay in their maps and in preferences,
     * still keyed by the old uid.
     */
    fun signOut(context: Context? = null) {
        ensureInitialized(context)
        sharedPreferences?.edit()?.apply {
            remove(KEY_USER_ID)
            remove(KEY_USERNAME)
            remove(KEY_EMAIL)
            remove(KEY_PLAN)
            remove(KEY_RAW_USER_DATA)
            putBoolean(KEY_SUBSCRIPTION_ACTIVE, false)
            putBoolean(KEY_IS_LOGGED_IN, false)
            apply()
        }
        _currentUser.value = null
        Log.d(TAG, "User signed out successfully (session cleared)")
    }

    // --- OTP API ---

    suspend fun sendOtp(email: String, username: String = ""): Result<String> = withContext(Dispatchers.IO) {
        // Runs sendOtpRequest on Dispatchers.IO; the caller suspends until its Result is ready.
        sendOtpRequest(email, username)
    }

    /**
     * The Context is passed on so that a successful verification can initialize preferences
     * through saveUserSession.
     */
    suspend fun verifyOtp(email: String, otp: String, username: String = "", password: String = "", context: Context? = null): Result<UserProfile?> = withContext(Dispatchers.IO) {
        verifyOtpRequest(context, email, otp, username, password)
    }

    /**
     * Classifies a send-OTP response. JSON bodies are checked first for failure markers, then for
     * success markers or a 2xx code. Non-JSON bodies are judged by the HTTP code alone.
     */
    internal fun parseOtpResponse(responseBody: String, httpCode: Int, isVerify: Boolean): Result<String> {
        try {
            val trimmed = responseBody.trim()
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val json = JSONObject(trimmed)

                // Explicit failure flags
                val isError = json.has("success") && !json.optBoolean("success", true) ||
                        json.opt("status") == "error" || json.opt("status") == "failed" || json.opt("status") == false ||
                        json.has("error")

                // Here the message priority is error, then message, msg and detail, so an error
                // field wins over message. parseVerifyResponse and parseAuthResponse check message
                // first instead.
                val serverMsg = when {
                    json.has("error") -> json.optString("error")
                    json.has("message") -> json.optString("message")
                    json.has("msg") -> json.optString("msg")
                    json.has("detail") -> json.optString("detail")
                    else -> ""
                }
                // errCode prefers code and falls back to the error text, so a body like
                // {"error":"USER_EXISTS"} is caught both through errCode and through serverMsg.
                val errCode = json.optString("code", "").ifBlank {
                    json.optString("error", "")
                }

                // Account already registered markers
                val hasUserExistsCode = errCode.contains("USER_EXISTS", ignoreCase = true) ||
                        serverMsg.contains("USER_EXISTS", ignoreCase = true)
                val isEmailExists = hasUserExistsCode ||
                        serverMsg.contains("already exists", ignoreCase = true) ||
                        serverMsg.contains("موجود مسبقاً") ||
                        serverMsg.contains("مسجل مسبقاً")

                // Example: {"success":false,"message":"Email already exists"} sets both isError
                // and isEmailExists and returns the fixed USER_EXISTS failure. A USER_EXISTS code
                // alone fails even when success is true.
                if (isError || hasUserExistsCode) {
                    if (isEmailExists) {
                        return Result.failure(Exception("USER_EXISTS: هذا الحساب مسجل مسبقاً، يرجى الانتقال لتسجيل الدخول"))
                    }
                    return Result.failure(Exception(translateErrorMessage(serverMsg, true)))
                }

                val isSuccess = json.optBoolean("success", false) ||
                        json.opt("status") == "success" || json.opt("status") == "ok" || json.opt("status") == true ||
                        json.opt("status") == 200 || json.opt("status") == "200"

                // Any 2xx code counts as success without a marker. For example, {"message":"sent"}
                // with code 200 succeeds with "sent" as its text. A non-2xx code with no markers
                // goes through translateErrorMessage.
                if (isSuccess || httpCode in 200..299) {
                    val msg = if (serverMsg.isNotBlank()) serverMsg else "تم إرسال رمز التحقق بنجاح"
                    return Result.success(msg)
                } else {
                    val msg = translateErrorMessage(serverMsg, true)
                    return Result.failure(Exception(msg))
                }
            } else {
                // Not a JSON body: verify HTTP code
                if (httpCode in 200..299) {
                    return Result.success("تم إرسال رمز التحقق بنجاح إلى بريدك الإلكتروني")
                } else {
                    return Result.failure(Exception("تعذر إرسال رمز التحقق ($httpCode)"))
                }
            }
        } catch (e: Exception) {
            // Any JSON parsing exception collapses into this one fixed failure message.
            return Result.failure(Exception("حدث خطأ أثناء معالجة استجابة الرمز"))
        }
    }

    /**
     * Unlike parseOtpResponse, a JSON body needs an explicit success marker here, and the HTTP
     * code matters only for non-JSON bodies. On success it either saves the session from the
     * returned user data, or calls registerWithApi to finish signup when a username and password
     * were supplied.
     */
    internal suspend fun parseVerifyResponse(
        responseBody: String,
        httpCode: Int,
        email: String,
        username: String,
        password: String,
        context: Context?
    ): Result<UserProfile?> {
        try {
            val trimmed = responseBody.trim()
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val json = JSONObject(trimmed)

                val isSuccess = json.optBoolean("success", false) ||
                        json.opt("status") == "success" || json.opt("status") == "ok" || json.opt("status") == true ||
                        json.opt("status") == 200 || json.opt("status") == "200"

                val serverMsg = when {
                    json.has("message") -> json.optString("message")
                    json.has("error") -> json.optString("error")
                    json.has("msg") -> json.optString("msg")
                    json.has("detail") -> json.optString("detail")
                    else -> ""
                }
                val errCode = json.optString("code", "").ifBlank {
                    json.optString("error", "")
                }

                // Account already registered markers
                val isEmailExists = errCode.contains("USER_EXISTS", ignoreCase = true) ||
                        serverMsg.contains("USER_EXISTS", ignoreCase = true) ||
                        serverMsg.contains("already exists", ignoreCase = true) ||
                        serverMsg.contains("موجود مسبقاً") ||
                        serverMsg.contains("مسجل مسبقاً")

                // The already-registered check runs before the success check, so a body with
                // success true and a USER_EXISTS code still fails.
                if (isEmailExists) {
                    return Result.failure(Exception("USER_EXISTS: هذا الحساب مسجل مسبقاً، يرجى الانتقال لتسجيل الدخول"))
                }

                if (!isSuccess) {
                    val msg = translateErrorMessage(serverMsg, true)
                    return Result.failure(Exception(msg))
                }

                // Check if the response returned registered user data (or simply succeeded to represent the verification)
                val data = json.optJSONObject("data") ?: json.optJSONObject("user")
                // The object counts as user data only if it has user_id, id or username; otherwise
                // the branch below runs.
                if (data != null && (data.has("user_id") || data.has("id") || data.has("username"))) {
                    // A blank user_id falls back to id, and a missing id becomes user_ plus the
                    // current millis modulo 100000. Example: millis 123456789 gives user_56789, so
                    // generated ids fall between user_0 and user_99999.
                    val userId = data.optString("user_id").ifBlank { data.optString("id", "user_${System.currentTimeMillis() % 100000}") }
                    val userName = data.optString("username", username).ifBlank { username }
                    val userEmail = data.optString("email", email).ifBlank { email }
                    val plan = data.optString("plan", "VIP")
                    val active = data.optBoolean("subscription_active", true)

                    // saveUserSession both stores the session and sets _currentUser, so the value
                    // returned on the next line is the profile built here.
                    saveUserSession(context, userId, userName, userEmail, plan, active, data.toString())
                    return Result.success(_currentUser.value)
                } else {
                    // No user data: complete the registration when credentials are given
                    if (username.isNotBlank() && password.isNotBlank()) {
                        // registerWithApi switches to IO itself. Its Result<UserProfile> is
                        // returned as Result<UserProfile?> because Result is covariant.
                        return registerWithApi(username, email, password, context)
                    } else {
                        // With neither user data nor credentials, the result is whatever user is
                        // already signed in, which may be null.
                        return Result.success(_currentUser.value)
                    }
                }
            } else {
                if (httpCode in 200..299) {
                    if (username.isNotBlank() && password.isNotBlank()) {
                        return registerWithApi(username, email, password, context)
                    } else {
                        return Result.success(_currentUser.value)
                    }
                } else {
                    return Result.failure(Exception("رمز التحقق غير صحيح أو انتهت صلاحيته"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in parseVerifyResponse", e)
            return Result.failure(Exception("رمز التحقق غير صحيح أو انتهت صلاحيته"))
        }
    }

    /**
     * Both this wrapper and loginWithApi move to Dispatchers.IO before calling their request
     * helper, so callers may invoke them from the main thread.
     */
    suspend fun registerWithApi(username: String, email: String, password: String, context: Context? = null): Result<UserProfile> = withContext(Dispatchers.IO) {
        registerWithApiRequest(context, username, email, password)
    }

    suspend fun loginWithApi(identifier: String, password: String, context: Context? = null): Result<UserProfile> = withContext(Dispatchers.IO) {
        loginWithApiRequest(context, identifier, password)
    }

    /**
     * Turns a login or register body into a UserProfile, and errors take priority. Failure comes
     * from an explicit false success, an error or failed status, any HTTP code of 400 or more, or
     * an error key without an explicit true success. Otherwise a success flag, a success-like
     * status or a 2xx code saves the session from the data object, the user object, or the root
     * when neither exists.
     */
    internal fun parseAuthResponse(
        responseBody: String,
        httpCode: Int,
        fallbackUsername: String,
        fallbackEmail: String,
        isRegister: Boolean,
        context: Context?
    ): Result<UserProfile> {
        try {
            val trimmedBody = responseBody.trim()
            if (trimmedBody.startsWith("{") || trimmedBody.startsWith("[")) {
                val json = JSONObject(trimmedBody)

                val serverMsg = when {
                    json.has("message") -> json.optString("message")
                    json.has("error") -> json.optString("error")
                    json.has("msg") -> json.optString("msg")
                    json.has("detail") -> json.optString("detail")
                    else -> ""
                }

                // Success / failure detection
                val isExplicitSuccess = json.has("success") && json.optBoolean("success", false)
                // Because of httpCode >= 400, a 401 fails even when the body says success true.
                val isExplicitError = (json.has("success") && !json.optBoolean("success", true)) ||
                        json.optString("status") == "error" ||
                        json.optString("status") == "failed" ||
                        httpCode >= 400

                if (isExplicitError || (!isExplicitSuccess && json.has("error"))) {
                    val clean = serverMsg.ifBlank { "فشلت العملية (كود $httpCode)" }
                    return Result.failure(Exception(clean))
                }

                // Treated as success on an explicit flag, a success status or a 2xx HTTP code
                val status = json.opt("status")
                val isSuccessCode = status == "success" || status == "ok" || status == true || status == 200 || status == "200"
                if (isExplicitSuccess || isSuccessCode || httpCode in 200..299) {

                    // Obtain user data (from 'data', 'user', or direct root fields)
                    val userDataObj = json.optJSONObject("data") ?: json.optJSONObject("user") ?: json

                    // Scan common keys that might store a unique identifier
                    val extractedUserId = when {
                        // The lookup tries four key names in userDataObj and then two on the root;
                        // the root checks add something only when userDataObj is data or user.
                        // Example: {"data":{"name":"a"},"id":7} gives the id "7".
                        userDataObj.has("user_id") -> userDataObj.optString("user_id")
                        userDataObj.has("id") -> userDataObj.optString("id")
                        userDataObj.has("userId") -> userDataObj.optString("userId")
                        userDataObj.has("uid") -> userDataObj.optString("uid")
                        json.has("user_id") -> json.optString("user_id")
                        json.has("id") -> json.optString("id")
                        else -> ""
                    }.ifBlank { "user_${System.currentTimeMillis() % 100000}" }

                    // Username and email fall back to the caller's values both when the key is
                    // missing and when its value is blank.
                    val extractedUsername = when {
                        userDataObj.has("username") -> userDataObj.optString("username")
                        userDataObj.has("user_name") -> userDataObj.optString("user_name")
                        userDataObj.has("name") -> userDataObj.optString("name")
                        json.has("username") -> json.optString("username")
                        else -> fallbackUsername
                    }.ifBlank { fallbackUsername }

                    val extractedEmail = when {
                        userDataObj.has("email") -> userDataObj.optString("email")
                        json.has("email") -> json.optString("email")
                        else -> fallbackEmail
                    }.ifBlank { fallbackEmail }

                    // Plan defaults to VIP when missing or blank, and subscription_active defaults
                    // to true, the same as the defaults in saveUserSession.
                    val extractedPlan = userDataObj.optString("plan", "VIP").ifBlank { "VIP" }
                    val extractedSubActive = userDataObj.optBoolean("subscription_active", true)

                    // The stored raw payload is userDataObj, which is the whole root object when
                    // neither data nor user exists.
                    saveUserSession(context, extractedUserId, extractedUsername, extractedEmail, extractedPlan, extractedSubActive, userDataObj.toString())
                    // Reads back the profile that saveUserSession has just published.
                    return Result.success(_currentUser.value!!)
                }

                // Fallback error case if JSON exists but neither success nor error conditions are met explicitly
                val fallbackMsg = serverMsg.ifBlank { "فشلت العملية (كود $httpCode)" }
                // Reached for a code outside 200..299 and below 400 when the body has no success
                // flag, no success status and no error key. Example: a 302 with
                // {"message":"moved"} fails with "moved".
                return Result.failure(Exception(fallbackMsg))

            } else {
                // The body is not JSON (e.g. plain string message or HTML page)
                if (httpCode in 200..299 && trimmedBody.isNotBlank()) {
                    // Success code but plain string response: reported as the error message
                    return Result.failure(Exception(trimmedBody))
                } else {
                    // Reached for a non-JSON body with a non-2xx code, or with a blank body. The
                    // code is embedded in the message.
                    return Result.failure(Exception("خطأ في الاتصال بالسيرفر (كود $httpCode)"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing JSON auth response: $responseBody", e)
            // For a blank body, or one starting with "{", the exception text is shown, falling
            // back to the fixed invalid-response message. Any other body, such as one starting
            // with "[", is shown as it is.
            val damagedMsg = if (responseBody.isBlank() || responseBody.startsWith("{")) e.localizedMessage ?: "استجابة غير صالحة من السيرفر" else responseBody
            return Result.failure(Exception(damagedMsg))
        }
    }

    /**
     * Translates error payload from backend server to user-friendly Arabic popups.
     */
    private fun translateErrorMessage(msg: String, isRegister: Boolean): String {
        // Matches on the lowercased, trimmed text, and the first matching group wins. A message
        // containing both "user not found" and "required" therefore maps to the not-found text.
        // Unmatched messages pass through unchanged unless they are blank or start with "{"; those
        // get a generic text chosen by isRegister.
        val lower = msg.lowercase().trim()
        return when {
            // Account already registered
            lower.contains("user_exists") || lower.contains("user already exists") ||
            lower.contains("username already") || lower.contains("email already exists") ||
            lower.contains("email exists") || lower.contains("موجود مسبقاً") || lower.contains("مسجل مسبقاً") ->
                "USER_EXISTS: هذا الحساب مسجل مسبقاً، يرجى الانتقال لتسجيل الدخول"
            // OTP Verification Codes
            lower.contains("invalid otp") || lower.contains("wrong otp") || lower.contains("invalid code") || lower.contains("wrong code") || lower.contains("رمز غير صحيح") ->
                "رمز التحقق غير صحيح، يرجى التأكد من الرمز المدخل والمحاولة مجدداً"
            // Checked after the wrong-code group, so "invalid code expired" maps to the wrong-code
            // text rather than the expired text.
            lower.contains("otp expired") || lower.contains("code expired") || lower.contains("انتهت صلاحية") ->
                "انتهت صلاحية رمز التحقق، يرجى طلب رمز جديد"
            // Email format
            lower.contains("invalid email") || lower.contains("invalid_email") || lower.contains("بريد غير صالح") ->
                "البريد الإلكتروني غير صالح، يرجى كتابة بريد إلكتروني صحيح"
            // Login Errors
            lower.contains("invalid password") || lower.contains("wrong password") || lower.contains("invalid credentials") || lower.contains("كلمة المرور غير صحيحة") ->
                "كلمة المرور أو اسم المستخدم غير صحيح، يرجى التحقق والمحاولة مجدداً"
            lower.contains("user not found") || lower.contains("no user") || lower.contains("المستخدم غير موجود") ->
                "الحساب غير مسجل في النظام، يرجى إنشاء حساب جديد"
            // Empty fields
            lower.contains("empty") || lower.contains("required") || lower.contains("missing") || lower.contains("حقول فارغة") ->
                "يرجى ملء جميع الحقول المطلوبة"
            else -> {
                // The "{" check runs on the untrimmed msg, so a JSON fragment is swapped for the
                // generic text instead of being shown to the user.
                if (msg.isNotBlank() && !msg.startsWith("{")) msg
                else {
                    if (isRegister) "تعذر إتمام العملية، يرجى التأكد من البيانات والمحاولة مجدداً"
                    else "تعذر تسجيل الدخول، يرجى التأكد من صحة البيانات والمحاولة مجدداً"
                }
            }
        }
    }

    /**
     * Only the exception's localized message is inspected. "timeout" in any case maps to the
     * timeout text, host-resolution or "No address" messages map to the offline text, and anything
     * else, including a null message, gets the generic server text.
     */
    internal fun formatArabicNetworkError(e: Exception): String {
        val errMsg = e.localizedMessage ?: ""
        return when {
            errMsg.contains("timeout", ignoreCase = true) ->
                "انتهت مهلة الاتصال بالسيرفر. يرجى التحقق من سرعة الإنترنت والمحاولة ثانية."
            errMsg.contains("Unable to resolve host", ignoreCase = true) || errMsg.contains("No address", ignoreCase = true) ->
                "لا يوجد اتصال بالإنترنت أو تعذر الوصول إلى خادم الاستضافة."
            else -> "تعذر الاتصال بالسيرفر حالياً. يرجى المحاولة بعد قليل."
        }
    }

    // --- Profiles, my list and continue watching ---
    
    private const val KEY_PROFILES_DATA = "pref_profiles_data"
    /**
     * _profiles is keyed by uid. _myLists and _continueWatching are keyed by the uid_profileId
     * string from getMyListKey. All three start empty and are filled from preferences during init.
     */
    internal val _profiles = MutableStateFlow<Map<String, List<UserProfileData>>>(emptyMap())
    internal val _myLists = MutableStateFlow<Map<String, List<MyListItem>>>(emptyMap())
    internal val _continueWatching = MutableStateFlow<Map<String, List<ContinueWatchingItem>>>(emptyMap())

    private const val KEY_MY_LIST_DATA = "pref_my_list_data"
    private const val KEY_CONTINUE_WATCHING_DATA = "pref_continue_watching_data"

    /**
     * Returns the current snapshot rather than a flow; it is null when signed out.
     */
    fun getCurrentFirebaseUser(): UserProfile? = _currentUser.value

    /**
     * Rebuilds the uid-to-profiles map from the JSON that persistProfiles writes. Missing fields
     * take defaults: id p_<index>, the default name and avatar, and createdAt set to the load
     * time. A blank pinCode becomes null, the inverse of persistProfiles writing null as an empty
     * string. One malformed entry aborts the whole load and leaves _profiles empty.
     */
    private fun loadProfiles(): Unit {
        val prefs = sharedPreferences ?: return
        val raw = prefs.getString(KEY_PROFILES_DATA, null) ?: return
        try {
            val rootObj = JSONObject(raw)
            val map = mutableMapOf<String, List<UserProfileData>>()
            val iterator = rootObj.keys()
            while (iterator.hasNext()) {
                val uid = iterator.next()
                val arr = rootObj.getJSONArray(uid)
                val list = mutableListOf<UserProfileData>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(
                        UserProfileData(
                            id = o.optString("id", "p_${i}"),
                            name = o.optString("name", "الرئيسي"),
                            avatarUrl = o.optString("avatarUrl", "hayya_avatar:h_red"),
                            pinCode = o.optString("pinCode").takeIf { it.isNotBlank() },
                            isLocked = o.optBoolean("isLocked", false),
                            isKid = o.optBoolean("isKid", false),
                            createdAt = o.optLong("createdAt", System.currentTimeMillis())
                        )
                    )
                }
                map[uid] = list
            }
            _profiles.value = map
        } catch (e: Exception) {
            Log.e(TAG, "Error loading profiles", e)
        }
    }

    /**
     * Serializes the entire map on every call, overwriting the stored string. apply() makes the
     * write asynchronous.
     */
    internal fun persistProfiles(): Unit {
        val prefs = sharedPreferences ?: return
        try {
            val rootObj = JSONObject()
            val map = _profiles.value
            for ((uid, list) in map) {
                val arr = JSONArray()
                for (p in list) {
                    val o = JSONObject()
                    o.put("id", p.id)
                    o.put("name", p.name)
                    o.put("avatarUrl", p.avatarUrl)
                    o.put("pinCode", p.pinCode ?: "")
                    o.put("isLocked", p.isLocked)
                    o.put("isKid", p.isKid)
                    o.put("createdAt", p.createdAt)
                    arr.put(o)
                }
                rootObj.put(uid, arr)
            }
            prefs.edit().putString(KEY_PROFILES_DATA, rootObj.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error persisting profiles", e)
        }
    }

    // --- Managed Sub-Profile CRUD Flows ---

    fun userProfileFlow(uid: String): Flow<UserProfile?> = _currentUser
    /**
     * Like userProfileFlow just above, exposes _currentUser unchanged, typed as a plain Flow;
     * neither one looks at a uid.
     */
    fun authStateFlow(): Flow<UserProfile?> = _currentUser

    /**
     * A blank uid resolves, at call time, to the signed-in user's uid or to default_user. Signing
     * in later does not change the key of a flow that was already returned.
     */
    fun profilesFlow(uid: String): Flow<List<UserProfileData>> {
        val fallbackUid = uid.ifBlank { _currentUser.value?.uid ?: "default_user" }
        return ProfilesFlowMap(_profiles, fallbackUid)
    }

    /**
     * Example: the first login of uid u1 with a blank username stores one profile with the default
     * name and id profile_<millis> under u1, then persists. A blank uid stores the profile under
     * default_user.
     */
    private fun ensureDefaultProfile(uid: String, username: String): Unit {
        val safeUid = uid.ifBlank { "default_user" }
        // Works on copies and then assigns a new map, rather than editing the current value in
        // place, so the StateFlow sees a changed value and emits it.
        val currentMap = _profiles.value.toMutableMap()
        val profilesList = currentMap[safeUid]?.toMutableList() ?: mutableListOf()
        if (profilesList.isEmpty()) {
            val freshProfile = UserProfileData(
                id = "profile_${System.currentTimeMillis()}",
                name = username.ifBlank { "الرئيسي" },
                avatarUrl = "hayya_avatar:h_red"
            )
            profilesList.add(freshProfile)
            currentMap[safeUid] = profilesList
            _profiles.value = currentMap
            persistProfiles()
        }
    }

    /**
     * These three profile operations run on Dispatchers.Default rather than IO, and each delegates
     * to its own request helper.
     */
    suspend fun createProfile(uid: String, name: String, avatarUrl: String, pinCode: String? = null, isKid: Boolean = false): Result<UserProfileData> = withContext(Dispatchers.Default) {
        createProfileRequest(uid, name, avatarUrl, pinCode, isKid)
    }

    suspend fun updateProfile(uid: String, profileId: String, name: String, avatarUrl: String, pinCode: String? = null): Result<UserProfileData> = withContext(Dispatchers.Default) {
        updateProfileRequest(uid, name, avatarUrl, pinCode, profileId)
    }

    suspend fun deleteProfile(uid: String, profileId: String): Result<Unit> = withContext(Dispatchers.Default) {
        deleteProfileRequest(uid, profileId)
    }

    // --- My List storage segments per profile ---

    internal fun getMyListKey(uid: String, profileId: String): String {
        // A blank uid falls back to the current user or default_user, and a blank profile id falls
        // back to default_profile. Example: ("", "") while signed out gives
        // default_user_default_profile.
        val safeUid = uid.ifBlank { _currentUser.value?.uid ?: "default_user" }
        val safePid = profileId.ifBlank { "default_profile" }
        return "${safeUid}_${safePid}"
    }

    /**
     * Has the same shape as loadProfiles but is keyed by getMyListKey strings. A missing type
     * becomes movie and a missing addedAt becomes the load time.
     */
    private fun loadMyList(): Unit {
        val prefs = sharedPreferences ?: return
        val raw = prefs.getString(KEY_MY_LIST_DATA, null) ?: return
        try {
            val rootObj = JSONObject(raw)
            val map = mutableMapOf<String, List<MyListItem>>()
            val iterator = rootObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val arr = rootObj.getJSONArray(key)
                val list = mutableListOf<MyListItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list.add(
                        MyListItem(
                            contentId = o.optString("contentId"),
                            title = o.optString("title"),
                            posterUrl = o.optString("posterUrl"),
                            streamUrl = o.optString("streamUrl"),
                            type = o.optString("type", "movie"),
                            addedAt = o.optLong("addedAt", System.currentTimeMillis())
                        )
                    )
                }
                map[key] = list
            }
            _myLists.value = map
        } catch (e: Exception) {
            Log.e(TAG, "Error loading my list", e)
        }
    }

    /**
     * Rewrites every key's list as one JSON object, in the same camelCase field names that
     * loadMyList reads back.
     */
    internal fun persistMyList(): Unit {
        val prefs = sharedPreferences ?: return
        try {
            val rootObj = JSONObject()
            val map = _myLists.value
            for ((key, list) in map) {
                val arr = JSONArray()
                for (item in list) {
                    val o = JSONObject()
                    o.put("contentId", item.contentId)
                    o.put("title", item.title)
                    o.put("posterUrl", item.posterUrl)
                    o.put("streamUrl", item.streamUrl)
                    o.put("type", item.type)
                    o.put("addedAt", item.addedAt)
                    arr.put(o)
                }
                rootObj.put(key, arr)
            }
            prefs.edit().putString(KEY_MY_LIST_DATA, rootObj.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error persisting my list", e)
        }
    }

    /**
     * The key is computed once, here, so a blank uid stays bound to whichever user is signed in at
     * this call.
     */
    fun myListFlow(uid: String, profileId: String): Flow<List<MyListItem>> {
        val key = getMyListKey(uid, profileId)
        return MyListFlowMap(_myLists, key)
    }

    /**
     * Suspends on Dispatchers.IO until syncMyListRequest returns. The function itself returns
     * Unit, so nothing from that call reaches the caller.
     */
    suspend fun syncMyListFromApi(uid: String, profileId: String) {
        withContext(Dispatchers.IO) {
            syncMyListRequest(uid, profileId)
        }
    }

    /**
     * Reads the API's snake_case fields, each with an alternative name: content_id or id, title or
     * name, poster_url or poster, stream_url or url, type or media_type. added_at falls back to
     * created_at and then to the current time. loadMyList, by contrast, reads the camelCase stored
     * form.
     */
    internal fun parseMyListItem(o: JSONObject): MyListItem {
        return MyListItem(
            contentId = o.optString("content_id").ifBlank { o.optString("id") },
            title = o.optString("title").ifBlank { o.optString("name", "بدون عنوان") },
            posterUrl = o.optString("poster_url").ifBlank { o.optString("poster", "") },
            streamUrl = o.optString("stream_url").ifBlank { o.optString("url", "") },
            type = o.optString("type").ifBlank { o.optString("media_type", "movie") },
            addedAt = o.optLong("added_at", o.optLong("created_at", System.currentTimeMillis()))
        )
    }

    /**
     * Adds or removes an item from the profile's list.
     */
    suspend fun toggleMyList(
        uid: String,
        profileId: String,
        contentId: String,
        title: String,
        posterUrl: String,
        streamUrl: String = "",
        type: String = "movie"
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Returns toggleMyListRequest's Result<Boolean> unchanged, computed on Dispatchers.IO.
        toggleMyListRequest(uid, profileId, contentId, title, posterUrl, streamUrl, type)
    }

    // --- Continue watching history ---

    private fun loadContinueWatching(): Unit {
        // Accepts both current and older field names. Position falls back from
        // lastWatchedPositionMs to positionMs, and the seconds fields are derived from
        // milliseconds when absent. Example: an entry with only positionMs 90500 and durationMs
        // 3600000 yields progressSeconds 90 and totalDurationSeconds 3600.
        val prefs = sharedPreferences ?: return
        val raw = prefs.getString(KEY_CONTINUE_WATCHING_DATA, null) ?: return
        try {
            val rootObj = JSONObject(raw)
            val map = mutableMapOf<String, List<ContinueWatchingItem>>()
            val iterator = rootObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val arr = rootObj.getJSONArray(key)
                val list = mutableListOf<ContinueWatchingItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val genresArr = o.optJSONArray("genres")
                    val genres = mutableListOf<String>()
                    if (genresArr != null) {
                        for (g in 0 until genresArr.length()) {
                            genres.add(genresArr.getString(g))
                        }
                    }
                    val lastWatchedPositionMs = o.optLong("lastWatchedPositionMs", o.optLong("positionMs", 0L))
                    // durationMs defaults to 1, not 0. A value of 1 or less is treated as unknown
                    // when deriving totalDurationSeconds, which then becomes 0.
                    val durationMs = o.optLong("durationMs", 1L)
                    val progressSeconds = o.optLong("progressSeconds", if (lastWatchedPositionMs > 0L) lastWatchedPositionMs / 1000L else 0L)
                    val totalDurationSeconds = o.optLong("totalDurationSeconds", if (durationMs > 1L) durationMs / 1000L else 0L)
                    // contentId and mediaId each fall back to the other; season and episode
                    // default to 1, checking camelCase names before snake_case.
                    list.add(
                        ContinueWatchingItem(
                            contentId = o.optString("contentId").ifBlank { o.optString("mediaId") },
                            mediaId = o.optString("mediaId").ifBlank { o.optString("contentId") },
                            title = o.optString("title"),
                            posterUrl = o.optString("posterUrl").ifBlank { o.optString("poster_url") },
                            streamUrl = o.optString("streamUrl").ifBlank { o.optString("stream_url") },
                            seasonNumber = o.optInt("seasonNumber", o.optInt("season_number", 1)),
                            episodeNumber = o.optInt("episodeNumber", o.optInt("episode_number", 1)),
                            progressSeconds = progressSeconds,
                            totalDurationSeconds = totalDurationSeconds,
                            lastWatchedPositionMs = lastWatchedPositionMs,
                            durationMs = durationMs,
                            genres = genres,
                            lastWatched = o.optLong("lastWatched", System.currentTimeMillis())
                        )
                    )
                }
                map[key] = list
            }
            _continueWatching.value = map
        } catch (e: Exception) {
            Log.e(TAG, "Error loading continue watching", e)
        }
    }

    /**
     * Writes mediaId from effectiveMediaId and stores both the seconds fields and the millisecond
     * fields, so loadContinueWatching can read all of them back without deriving any.
     */
    internal fun persistContinueWatching(): Unit {
        val prefs = sharedPreferences ?: return
        try {
            val rootObj = JSONObject()
            val map = _continueWatching.value
            for ((key, list) in map) {
                val arr = JSONArray()
                for (item in list) {
                    val o = JSONObject()
                    o.put("contentId", item.contentId)
                    o.put("mediaId", item.effectiveMediaId)
                    o.put("title", item.title)
                    o.put("posterUrl", item.posterUrl)
                    o.put("streamUrl", item.streamUrl)
                    o.put("seasonNumber", item.seasonNumber)
                    o.put("episodeNumber", item.episodeNumber)
                    o.put("progressSeconds", item.progressSeconds)
                    o.put("totalDurationSeconds", item.totalDurationSeconds)
                    o.put("lastWatchedPositionMs", item.lastWatchedPositionMs)
                    o.put("durationMs", item.durationMs)
                    val gArr = JSONArray()
                    for (g in item.genres) gArr.put(g)
                    o.put("genres", gArr)
                    o.put("lastWatched", item.lastWatched)
                    arr.put(o)
                }
                rootObj.put(key, arr)
            }
            prefs.edit().putString(KEY_CONTINUE_WATCHING_DATA, rootObj.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error persisting continue watching", e)
        }
    }

    /**
     * History uses the same getMyListKey keying as saved lists, so both are split by the same
     * uid_profileId string.
     */
    fun continueWatchingFlow(uid: String, profileId: String): Flow<List<ContinueWatchingItem>> {
        val key = getMyListKey(uid, profileId)
        return ContinueWatchingMapFlow(_continueWatching, key)
    }

    /**
     * Matches on contentId or effectiveMediaId within the profile's list. Positions of 1000 ms or
     * less count as no saved position and return null: 800 gives null, 45000 gives 45000.
     */
    fun getSavedPlaybackPosition(uid: String, profileId: String, contentId: String): Long? {
        val key = getMyListKey(uid, profileId)
        val list = _continueWatching.value[key] ?: emptyList()
        val savedPosMs = list.find { it.contentId == contentId || it.effectiveMediaId == contentId }?.positionMs
        return if (savedPosMs != null && savedPosMs > 1000L) savedPosMs else null
    }

    /**
     * Suspends on IO until syncContinueWatchingRequest returns. A blank profileId is passed on as
     * it is.
     */
    suspend fun syncContinueWatchingFromApi(uid: String, profileId: String = "") {
        withContext(Dispatchers.IO) {
            syncContinueWatchingRequest(uid, profileId)
        }
    }

    /**
     * Normalizes one server history item into the stored form. The id is stripped of an ep_
     * prefix, a missing stream URL is built from the id plus season and episode, and second-based
     * progress is converted to milliseconds.
     */
    @Throws(JSONException::class)
    internal fun parseContinueWatchingItem(o: JSONObject): ContinueWatchingItem {
        // Prefers media_id, then content_id, then id.
        val rawMediaId = o.optString("media_id").ifBlank { o.optString("content_id", o.optString("id")) }
        
        // 1. Extract pure media ID from compound "ep_..." format if present
        val parts = rawMediaId.split("_")
        // For ids starting with ep_, the second underscore-separated part is taken: ep_1399_1_2
        // gives 1399. Ids without that prefix, such as abc_9, are kept whole.
        val cleanMediaId = if (rawMediaId.startsWith("ep_") && parts.size >= 2) parts[1] else rawMediaId

        val title = o.optString("title").ifBlank { o.optString("name", "بدون عنوان") }
        val posterUrl = o.optString("poster_url").ifBlank { o.optString("poster", "") }
        // Season and episode default to 0 here, unlike the default of 1 in loadContinueWatching. A
        // 0 in either one selects the movie URL below.
        val seasonNum = o.optInt("season_number", o.optInt("season", 0))
        val episodeNum = o.optInt("episode_number", o.optInt("episode", 0))

        // 2. Resolve watch URL (Movie or Episode)
        var streamUrl = o.optString("stream_url").ifBlank { o.optString("url", "") }
        if (streamUrl.isBlank() && cleanMediaId.isNotBlank()) {
            // Example: id 1399 with season 1 and episode 2 gives the tv embed path ending in
            // /1399/1/2, while season 0 gives the movie embed path for 1399.
            streamUrl = if (seasonNum > 0 && episodeNum > 0) {
                "https://vidsrc.to/embed/tv/$cleanMediaId/$seasonNum/$episodeNum"
            } else {
                "https://vidsrc.to/embed/movie/$cleanMediaId"
            }
        }

        // 3. Server values are in seconds; converted to ms here
        val progressSecs = o.optLong("progress_seconds", o.optLong("progress", 0L))
        // Falls back from total_duration_seconds to duration. Both values are multiplied by 1000
        // below, so progress 95 becomes 95000 ms.
        val totalSecs = o.optLong("total_duration_seconds", o.optLong("duration", 0L))
        val lastWatchedPosMs = progressSecs * 1000L
        val durationMs = totalSecs * 1000L

        val genresArr = o.optJSONArray("genres")
        val genres = mutableListOf<String>()
        if (genresArr != null) {
            for (i in 0 until genresArr.length()) {
                genres.add(genresArr.getString(i))
            }
        }

        // durationMs is raised to at least 1, so an unknown duration stays at 1, the same default
        // loadContinueWatching uses for stored items.
        return ContinueWatchingItem(
            contentId = cleanMediaId,
            mediaId = cleanMediaId,
            title = title,
            posterUrl = posterUrl,
            streamUrl = streamUrl,
            seasonNumber = seasonNum,
            episodeNumber = episodeNum,
            progressSeconds = progressSecs,
            totalDurationSeconds = totalSecs,
            lastWatchedPositionMs = lastWatchedPosMs,
            durationMs = durationMs.coerceAtLeast(1L),
            genres = genres,
            lastWatched = o.optLong("last_watched", o.optLong("updated_at", System.currentTimeMillis()))
        )
    }

    /**
     * Saves the playback position of the given content.
     */
    suspend fun savePlaybackProgress(
        uid: String,
        profileId: String,
        mediaId: String,
        title: String,
        posterUrl: String,
        streamUrl: String,
        currentPosMs: Long,
        totalDurationMs: Long,
        genres: List<String> = emptyList(),
        seasonNum: Int = 1,
        episodeNum: Int = 1,
        tmdbId: String = ""
    ) = withContext(Dispatchers.IO) {
        // Arguments are passed by position in the helper's own order, which differs from this
        // method's parameter order, and tmdbId is forwarded alongside mediaId.
        savePlaybackProgressRequest(uid, profileId, tmdbId, currentPosMs, totalDurationMs, streamUrl, seasonNum, episodeNum, genres, title, posterUrl, mediaId)
    }

    suspend fun removeContinueWatching(
        uid: String,
        profileId: String,
        contentId: String,
        mediaId: String = ""
    ) = withContext(Dispatchers.IO) {
        // mediaId is passed before contentId, and a blank mediaId is forwarded unchanged.
        removeContinueWatchingRequest(uid, profileId, mediaId, contentId)
    }

    // --- Recommendations ---

    /**
     * Computes a recommendation seed for the given profile.
     */
    suspend fun fetchSmartRecommendationSeed(uid: String, profileId: String): Pair<String, List<String>> = withContext(Dispatchers.Default) {
        // Runs on Dispatchers.Default and returns the pair that
        // fetchSmartRecommendationSeedRequest builds.
        fetchSmartRecommendationSeedRequest(uid, profileId)
    }
}
