/*
 * Runs MainActivity under Robolectric against the backend stub and drives it with Compose test
 * rules. The tests cover the tabs, registering and confirming the mailed OTP, login errors,
 * editing and deleting a profile, removing from both lists, and playback. BackendRule is ordered
 * before the activity rule, so the stub and a fresh signed-out AuthManager are ready before
 * onCreate runs. Tests that need a user set the session directly through AuthManager. Data changed
 * through AuthManager reaches the screen via its flows, so the tests wait for text instead of
 * asserting at once.
 */
package com.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.data.AuthManager
import com.example.ui.components.HayyaAvatarThemes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 runs first: it resets the stub and AuthManager before the activity rule launches the
     * activity.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds for any node whose text contains the given text.
     */
    private fun waitForText(text: String) = composeRule.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    /**
     * Requires exact text plus a click action, which tells buttons apart from dialog titles with
     * the same text, such as the create-account title.
     */
    private fun button(text: String) = composeRule.onNode(hasText(text) and hasClickAction())

    /**
     * Saves a session for u1 directly and returns the id of the first profile in the first emitted
     * list. The screen also shows that profile first, since it falls back to the first profile.
     */
    private fun signIn(): String = runBlocking {
        AuthManager.saveUserSession(null, "u1", "huda", "huda@example.com")
        AuthManager.profilesFlow("u1").first().first().id
    }

    @Test
    fun startShowsBothTabs() {
        // The first tab is matched by its literal label, the second through its string resource.
        composeRule.onNodeWithText("مساحتي").assertExists()
        composeRule.onNodeWithText(composeRule.activity.getString(R.string.nav_ai)).assertExists()
    }

    @Test
    fun registerThenTheMailedOtpSignsIn() {
        button("تسجيل الدخول").performClick()
        button("ليس لديك حساب؟ إنشاء حساب").performClick()
        composeRule.onNodeWithTag("auth_username").performTextInput("nour")
        composeRule.onNodeWithTag("auth_email").performTextInput("nour@example.com")
        composeRule.onNodeWithTag("auth_password").performTextInput("secret")
        button("إنشاء حساب").performClick()
        // The registration success message must appear before the OTP field is used.
        waitForText("تم إنشاء الحساب بنجاح")

        // The code is read from what the stub recorded for this address, so no real mail is
        // involved.
        composeRule.onNodeWithTag("auth_otp").performTextInput(backend.server.lastOtp("nour@example.com")!!)
        button("تأكيد الرمز").performClick()
        // The confirm button vanishing means the dialog closed after a successful check.
        composeRule.waitUntilDoesNotExist(hasText("تأكيد الرمز"), 10_000)
        button("تسجيل الخروج").assertExists()
        assertEquals("nour", AuthManager.currentUser.value?.username)
    }

    @Test
    fun aCodeThatCantBeSentAfterRegisteringShowsTheError() {
        button("تسجيل الدخول").performClick()
        button("ليس لديك حساب؟ إنشاء حساب").performClick()
        composeRule.onNodeWithTag("auth_username").performTextInput("nour")
        // The address has no @, so the flow must show the invalid-email error and never the
        // success message.
        composeRule.onNodeWithTag("auth_email").performTextInput("nour.example.com")
        composeRule.onNodeWithTag("auth_password").performTextInput("secret")
        button("إنشاء حساب").performClick()
        waitForText("البريد الإلكتروني غير صالح")
        composeRule.onNodeWithText("تم إنشاء الحساب بنجاح", substring = true).assertDoesNotExist()
    }

    @Test
    fun aCodeThatCantBeSentAfterTheLoginShowsTheError() {
        // The account is registered directly with an invalid address and then signed out, so the
        // login is accepted but the code cannot be sent.
        runBlocking { AuthManager.registerWithApi("sami", "sami.example.com", "right") }
        AuthManager.signOut()
        button("تسجيل الدخول").performClick()
        composeRule.onNodeWithTag("auth_identifier").performTextInput("sami")
        composeRule.onNodeWithTag("auth_password").performTextInput("right")
        button("دخول").performClick()
        waitForText("البريد الإلكتروني غير صالح")
        composeRule.onNodeWithText("تم التحقق من بيانات الحساب", substring = true).assertDoesNotExist()
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        // Registering with the right password first means the error shown is the server's
        // wrong-password message.
        runBlocking { AuthManager.registerWithApi("sami", "sami@example.com", "right") }
        AuthManager.signOut()
        button("تسجيل الدخول").performClick()
        composeRule.onNodeWithTag("auth_identifier").performTextInput("sami")
        composeRule.onNodeWithTag("auth_password").performTextInput("wrong")
        button("دخول").performClick()
        waitForText("كلمة المرور غير صحيحة")
    }

    @Test
    fun editsAProfilesNameAndDeletesAProfile() {
        signIn()
        // A second profile is created directly, and the screen picks it up from the profiles flow.
        runBlocking { AuthManager.createProfile("u1", "Guest", HayyaAvatarThemes.Gold.id) }
        // Tapping the name selects Guest, so the edit applies to it rather than to the first
        // profile.
        composeRule.onNodeWithText("Guest").performClick()
        button("تعديل الملف").performClick()
        composeRule.onNodeWithTag("edit_profile_name").performTextReplacement("Kids")
        button("حفظ").performClick()
        // The save button vanishing shows the dialog closed after saving.
        composeRule.waitUntilDoesNotExist(hasText("حفظ"), 10_000)
        composeRule.onNodeWithText("Kids").assertExists()
        // The edited profile keeps its place after the first one.
        assertEquals(listOf("huda", "Kids"), runBlocking { AuthManager.profilesFlow("u1").first().map { it.name } })

        button("تعديل الملف").performClick()
        // Deletes from inside the edit dialog, after which only the first profile remains.
        button("حذف الملف").performClick()
        composeRule.waitUntilDoesNotExist(hasText("Kids"), 10_000)
        assertEquals(listOf("huda"), runBlocking { AuthManager.profilesFlow("u1").first().map { it.name } })
    }

    @Test
    fun removesFromMyListAndFromContinueWatching() {
        val profileId = signIn()
        runBlocking {
            AuthManager.toggleMyList("u1", profileId, "603", "The Matrix", "", "https://cdn.example/603")
            AuthManager.savePlaybackProgress("u1", profileId, "550", "Fight Club", "", "https://cdn.example/550", 60_000L, 120_000L)
        }
        waitForText("The Matrix")
        waitForText("Fight Club")

        // Continue watching is drawn above my list, so the first remove button belongs to Fight
        // Club and, once that row is gone, to The Matrix. The semantics action does not need the
        // button to be on screen.
        composeRule.onAllNodesWithText("إزالة")[0].performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitUntilDoesNotExist(hasText("Fight Club"), 10_000)
        composeRule.onAllNodesWithText("إزالة")[0].performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitUntilDoesNotExist(hasText("The Matrix"), 10_000)
        // The server must also end with both lists empty, which shows the removals were sent and
        // not only applied on the device.
        composeRule.waitUntil(10_000) { backend.server.myList("u1", profileId).isEmpty() && backend.server.continueWatching("u1").isEmpty() }
    }

    @Test
    fun playLoadsTheResolvedServerAndBackReturnsToMySpace() {
        val profileId = signIn()
        runBlocking { AuthManager.toggleMyList("u1", profileId, "550", "Fight Club", "", "https://cdn.example/watch/550") }
        waitForText("Fight Club")

        // The clock is stopped so the player can be checked at a fixed time after the click.
        composeRule.mainClock.autoAdvance = false
        button("تشغيل").performSemanticsAction(SemanticsActions.OnClick)
        // Applies pending snapshot changes so the recomposition is scheduled before the clock is
        // advanced.
        composeRule.runOnUiThread { Snapshot.sendApplyNotifications() }
        composeRule.mainClock.advanceTimeBy(500)
        // The WebView loads the embed address resolved for content 550, not the stream URL stored
        // with the entry.
        assertEquals("https://vidsrc.to/embed/movie/550", shadowOf(findWebView(composeRule.activity.window.decorView)).lastLoadedUrl)

        composeRule.onNodeWithTag("player_back_button").performClick()
        composeRule.mainClock.advanceTimeBy(500)
        // Auto-advance is restored before checking that the back button is gone and the my-list
        // heading is back.
        composeRule.mainClock.autoAdvance = true
        composeRule.onNodeWithTag("player_back_button").assertDoesNotExist()
        composeRule.onNodeWithText("قائمتي").assertExists()
    }

    /**
     * Searches the view tree depth-first for the first WebView, returning null when there is none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
}
