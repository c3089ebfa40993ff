/*
 * The start of the app here, where Robolectric stands in for the Android host: it starts the
 * backend stand-in (BackendStub) on 127.0.0.1, points the app at it, launches MainActivity,
 * prints what the screen shows and writes a screenshot to target/screenshot.png.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.example.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        composeRule.waitForIdle()
        println(composeRule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val screenshot = File("target/screenshot.png")
        screenshot.outputStream().use {
            composeRule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: ${screenshot.absolutePath}")
    }

    companion object {
        init {
            val backend = BackendStub.start(0)
            System.setProperty("api.base.url", backend.baseUrl)
            System.setProperty("gemini.base.url", backend.baseUrl)
            println("Backend stand-in: ${backend.baseUrl}")
        }
    }
}
