/*
 * Checks PlayerScreen with a direct file URL, which plays in a VideoView that Robolectric's shadow
 * lets the test drive. A playing video's position must be saved, and a retry after an error must
 * build a new VideoView for the same URL. The main clock is stepped by hand, so frames and the
 * player's timed sampling run only when a test advances it.
 */
package com.example.ui.screens

import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.BackendRule
import com.example.MainActivity
import com.example.data.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()

    private val clipUrl = "https://cdn.example/clip.mp4"

    /** Shows the player for a direct file, which plays in the native VideoView. */
    private fun playClip(uid: String = ""): VideoView {
        // With auto-advance off, the tests decide when time passes. The 500 ms step then lets the
        // screen compose and add its VideoView.
        composeRule.mainClock.autoAdvance = false
        composeRule.runOnUiThread {
            composeRule.activity.setContent { PlayerScreen("Clip", clipUrl, currentUid = uid, currentProfileId = "p1", onBack = {}) }
        }
        composeRule.mainClock.advanceTimeBy(500)
        return findVideoView()
    }

    @Test
    fun aPlayingNativeVideoSavesItsPosition() {
        val video = playClip("u1")
        composeRule.runOnUiThread {
            shadowOf(video).setDuration(600_000)
            video.start()
            video.seekTo(90_000)
        }
        composeRule.mainClock.advanceTimeBy(6_000) // past one 5 s sampling tick
        composeRule.waitForIdle() // runs the player's update block, which samples the position
        composeRule.mainClock.advanceTimeByFrame() // the new position starts the progress sync
        // The position is looked up under the first argument given to PlayerScreen, "Clip", and
        // must equal the 90_000 ms the video was seeked to.
        composeRule.waitUntil(10_000) { AuthManager.getSavedPlaybackPosition("u1", "p1", "Clip") == 90_000L }
    }

    @Test
    fun retryAfterANativeErrorLoadsTheVideoAgain() {
        val failed = playClip()
        // Calls the error listener the screen registered, as a failed playback would.
        composeRule.runOnUiThread { shadowOf(failed).onErrorListener.onError(null, 1, 0) }
        composeRule.mainClock.advanceTimeBy(500)
        composeRule.onNodeWithText("إعادة محاولة").performClick()
        composeRule.mainClock.advanceTimeBy(500)

        val reloaded = findVideoView()
        // Retry must put a new VideoView in place rather than reuse the old one, yet it must load
        // the same clip URL.
        assertNotSame(failed, reloaded)
        assertEquals(clipUrl, shadowOf(reloaded).videoURIString)
    }

    private fun findVideoView(): VideoView = findVideoView(composeRule.activity.window.decorView)!!

    /**
     * Searches the view tree depth-first and returns the first VideoView found, or null. The
     * version without an argument throws if there is none.
     */
    private fun findVideoView(view: View): VideoView? = view as? VideoView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findVideoView(group.getChildAt(it)) } }
}
