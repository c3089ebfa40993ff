/*
 * Drives the AI chat tab of MainActivity to check its daily request limit. A question uses one of
 * five requests and gets the backend's reply, and a blank question can't be sent. With no requests
 * left, only the social chip grants one more, and a new date resets both the count and that extra.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.BackendRule
import com.example.MainActivity
import com.example.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AiScreenTest {
    /**
     * Order 0 makes the backend rule the outer one, so it is in place before the compose rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val socialChip = "تابعنا على حساباتنا الرسمية 📲"

    private fun openAiTab() = composeRule.onNodeWithText(context.getString(R.string.nav_ai)).performClick()

    @Test
    fun aTypedQuestionGetsTheStandInsReplyAndUsesOneRequest() {
        openAiTab()
        composeRule.onNodeWithText("المحاولات المتبقية اليوم: 5 / 5").assertExists()
        composeRule.onNodeWithTag("ai_chat_input").performTextInput("رشح لي فيلماً")
        composeRule.onNodeWithTag("ai_chat_send_button").performClick()
        // The reply repeats the question and reports two turns in the contents the app sent.
        // waitUntil allows up to 10 s for the network round trip.
        composeRule.waitUntilAtLeastOneExists(hasText("سألت: «رشح لي فيلماً» (2 رسائل في المحادثة)"), 10_000)
        composeRule.onNodeWithText("المحاولات المتبقية اليوم: 4 / 5").assertExists()
    }

    @Test
    fun aBlankQuestionKeepsSendDisabled() {
        openAiTab()
        composeRule.onNodeWithTag("ai_chat_input").performTextInput("   ")
        composeRule.onNodeWithTag("ai_chat_send_button").assertIsNotEnabled()
    }

    @Test
    fun withNoRequestLeftOnlyTheSocialChipStaysAndWorksOnce() {
        // Five increments use up the day's requests before the screen opens.
        repeat(5) { AiLimitManager.incrementRequestCount(context) }
        openAiTab()
        composeRule.onNodeWithTag("ai_chat_input").assertDoesNotExist()
        composeRule.onNodeWithText("مرة أخرى من 6 مساءً", substring = true).assertExists()
        composeRule.onNodeWithText("رشح لي فيلم سهرة أكشن وتشويق 🎬").assertDoesNotExist()

        composeRule.onNode(hasText(socialChip) and hasClickAction()).performClick()
        composeRule.waitUntilAtLeastOneExists(hasText("سألت: «$socialChip»", substring = true), 10_000)
        // Once used, the social chip no longer shows as clickable, and AiLimitManager records that
        // the extra is used.
        composeRule.onNode(hasText(socialChip) and hasClickAction()).assertDoesNotExist()
        assertTrue(AiLimitManager.isSocialExtraUsed(context))
    }

    @Test
    fun aNewDayResetsTheCountAndTheSocialExtra() {
        // commit() writes the stale date, a full count of 5 and a used extra together, before
        // anything reads them.
        fun stale() = context.getSharedPreferences("hayya_ai_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_request_date", "2000-01-01").putInt("request_count", 5).putBoolean("social_extra_used", true).commit()
        stale()
        assertFalse(AiLimitManager.isSocialExtraUsed(context))
        assertEquals(5, AiLimitManager.getRemainingRequests(context))
        // The stale values are written again so that the increment, not an earlier read, meets the
        // old date. The increment resets the count and then adds one, which leaves 4 of 5.
        stale()
        AiLimitManager.incrementRequestCount(context)
        assertEquals(4, AiLimitManager.getRemainingRequests(context))
    }
}
