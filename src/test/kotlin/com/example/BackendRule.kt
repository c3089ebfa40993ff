package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.data.AuthManager
import com.example.stubs.BackendStub
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource

/**
 * Points the app at the backend stand-in (started once on a free port) and gives every test a
 * signed-out AuthManager over the test's own preferences; order it before an activity rule.
 */
class BackendRule : ExternalResource() {
    /**
     * The same server serves every test in the process.
     */
    val server: BackendStub get() = shared

    override fun before() {
        // Cleared before each test so no test sees another's requests or data.
        shared.reset()
        restartAuthManager()
    }

    /** Starts AuthManager anew over the preferences it saved, as a new start of the app does. */
    fun restartAuthManager() {
        // The field name must match AuthManager's; nulling it makes init load the preferences
        // again.
        val prefs = AuthManager::class.java.getDeclaredField("sharedPreferences")
        prefs.isAccessible = true
        prefs.set(AuthManager, null)
        AuthManager._currentUser.value = null
        // Only in-memory state is cleared, so whatever was persisted comes back as after a real
        // restart.
        listOf(AuthManager._profiles, AuthManager._myLists, AuthManager._continueWatching)
            .forEach { (it as MutableStateFlow<Map<String, Any>>).value = emptyMap() }
        AuthManager.init(ApplicationProvider.getApplicationContext())
    }

    companion object {
        /**
         * Started on first use on a free port. Repository reads gemini.base.url when it is first
         * initialized, so this must run before Repository is touched.
         */
        private val shared: BackendStub by lazy {
            BackendStub.start(0).also {
                System.setProperty("api.base.url", it.baseUrl)
                System.setProperty("gemini.base.url", it.baseUrl)
            }
        }
    }
}
