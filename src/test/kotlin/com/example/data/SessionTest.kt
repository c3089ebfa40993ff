/*
 * Checks sign-in state through AuthManager against the backend. A saved session survives a restart
 * until signOut, and registration, login and OTP verification each sign the user in. The refused
 * attempts shown here leave no user signed in.
 */
package com.example.data

import com.example.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun sessionIsSavedRestoredByInitAndClearedBySignOut() {
        AuthManager.saveUserSession(null, "u7", "salma", "salma@example.com", "VIP", true)
        // restartAuthManager starts AuthManager again, so the user read next comes from the stored
        // session and not from memory.
        backend.restartAuthManager()
        assertEquals(UserProfile("u7", "salma", "salma@example.com", "VIP", true, true), AuthManager.currentUser.value)

        AuthManager.signOut()
        assertNull(AuthManager.currentUser.value)
        backend.restartAuthManager()
        assertNull(AuthManager.currentUser.value)
    }

    @Test
    fun registerSignsInAndATakenNameIsRefused() = runBlocking {
        // The username is sent with spaces and comes back trimmed. A successful registration also
        // signs the user in.
        val user = AuthManager.registerWithApi(" omar ", "omar@example.com", "secret").getOrThrow()
        assertEquals("omar", user.username)
        assertEquals(user, AuthManager.currentUser.value)
        AuthManager.signOut()

        val taken = AuthManager.registerWithApi("omar", "other@example.com", "secret")
        // The refusal carries the server's own message for a taken name, and no user is signed in
        // afterwards.
        assertEquals("هذا الحساب مسجل مسبقاً", taken.exceptionOrNull()?.message)
        assertNull(AuthManager.currentUser.value)
        assertTrue(AuthManager.registerWithApi("", "x@example.com", "secret").isFailure)
    }

    @Test
    fun loginByEmailAndAWrongPasswordIsRefused() = runBlocking {
        AuthManager.registerWithApi("lina", "lina@example.com", "pw1").getOrThrow()
        AuthManager.signOut()

        assertEquals("كلمة المرور غير صحيحة", AuthManager.loginWithApi("lina", "nope").exceptionOrNull()?.message)
        assertNull(AuthManager.currentUser.value)
        assertEquals("الحساب غير مسجل في النظام", AuthManager.loginWithApi("nobody", "pw1").exceptionOrNull()?.message)
        // Login also accepts the e-mail as the identifier, because the server matches either field
        // without regard to case.
        assertEquals("lina", AuthManager.loginWithApi("lina@example.com", "pw1").getOrThrow().username)
        assertEquals("lina", AuthManager.currentUser.value?.username)
    }

    @Test
    fun sentOtpVerifiesOnceAndAWrongCodeIsRefused() = runBlocking {
        AuthManager.registerWithApi("rami", "rami@example.com", "pw").getOrThrow()
        AuthManager.signOut()
        assertTrue(AuthManager.sendOtp("rami@example.com", "rami").isSuccess)
        val code = backend.server.lastOtp("rami@example.com")!!

        // The wrong code is chosen so it can never equal the real one: 222222 if the real code is
        // 111111, otherwise 111111.
        val wrong = AuthManager.verifyOtp("rami@example.com", if (code == "111111") "222222" else "111111")
        assertEquals("رمز التحقق غير صحيح، يرجى التأكد من الرمز المدخل والمحاولة مجدداً", wrong.exceptionOrNull()?.message)
        assertEquals("rami", AuthManager.verifyOtp("rami@example.com", code).getOrThrow()?.username)
        assertEquals("rami", AuthManager.currentUser.value?.username)
        // The server drops a code once it has been verified, so the same code fails the second
        // time.
        assertTrue(AuthManager.verifyOtp("rami@example.com", code).isFailure)
        assertTrue(AuthManager.sendOtp("not-an-email").isFailure)
    }
}
