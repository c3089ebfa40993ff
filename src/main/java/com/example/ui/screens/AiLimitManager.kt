/*
 * Keeps a daily allowance of AI requests in private shared preferences, keyed by a "yyyy-MM-dd"
 * date string. Each public read compares the stored date with today's. A mismatch means a new day,
 * so the count counts as zero and the social-extra flag as false. getRemainingRequests and
 * incrementRequestCount also write that reset, so callers need not reset first.
 */
package com.example.ui.screens

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AiLimitManager {
    private const val PREFS_NAME = "hayya_ai_prefs"
    private const val KEY_REQUEST_COUNT = "request_count"
    private const val KEY_LAST_DATE = "last_request_date"
    private const val KEY_SOCIAL_EXTRA_USED = "social_extra_used"
    const val MAX_DAILY_REQUESTS = 5

    fun getRemainingRequests(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getTodayDateString()
        val lastDate = prefs.getString(KEY_LAST_DATE, "")

        if (lastDate != today) {
            // إعادة ضبط العداد مع تصفير إعفاء السوشيال ميديا
            prefs.edit()
                .putString(KEY_LAST_DATE, today)
                .putInt(KEY_REQUEST_COUNT, 0)
                .putBoolean(KEY_SOCIAL_EXTRA_USED, false)
                .apply()
            return MAX_DAILY_REQUESTS
        }

        val count = prefs.getInt(KEY_REQUEST_COUNT, 0)
        // Clamped so an over-counted day reads as none left: a count of 7 gives 5 - 7 = -2,
        // returned as 0, and a count of 3 gives 2.
        return (MAX_DAILY_REQUESTS - count).coerceAtLeast(0)
    }

    fun isSocialExtraUsed(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getTodayDateString()
        val lastDate = prefs.getString(KEY_LAST_DATE, "")

        if (lastDate != today) {
            // Only reads: a stale flag from an earlier day is ignored here but stays stored until
            // a reset writes false.
            return false
        }

        return prefs.getBoolean(KEY_SOCIAL_EXTRA_USED, false)
    }

    fun setSocialExtraUsed(context: Context, used: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Leaves the date alone, so a flag set while the stored date is old still reads false
        // afterwards.
        prefs.edit().putBoolean(KEY_SOCIAL_EXTRA_USED, used).apply()
    }

    fun incrementRequestCount(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getTodayDateString()
        val lastDate = prefs.getString(KEY_LAST_DATE, "")

        val currentCount = if (lastDate == today) {
            prefs.getInt(KEY_REQUEST_COUNT, 0)
        } else {
            // A new day: the date is written and the social-extra flag cleared here; the count is
            // written below as 1, so the day starts at one used request.
            prefs.edit().putString(KEY_LAST_DATE, today).putBoolean(KEY_SOCIAL_EXTRA_USED, false).apply()
            0
        }

        prefs.edit().putInt(KEY_REQUEST_COUNT, currentCount + 1).apply()
    }

    private fun getTodayDateString(): String {
        // Formatted in the device's default time zone, so the day turns over at local midnight.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }
}
