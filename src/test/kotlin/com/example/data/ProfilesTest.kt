/*
 * Checks the profile rules AuthManager enforces for one user: at most five profiles, trimmed
 * names, a PIN that locks a profile and a blank PIN that clears it, and a last profile that can't
 * be deleted. It also checks the single profile given to an empty user id.
 */
package com.example.data

import com.example.BackendRule
import com.example.ui.components.HayyaAvatarThemes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun createsUpToFiveUpdatesAndDeletesButNeverTheLast() = runBlocking {
        val uid = "profiles_user"
        repeat(5) {
            delay(2) // profile ids are made from the clock
            assertTrue(AuthManager.createProfile(uid, " Profile $it ", HayyaAvatarThemes.Blue.id).isSuccess)
        }
        assertTrue(AuthManager.createProfile(uid, "Sixth", HayyaAvatarThemes.Gold.id).isFailure)
        val created = AuthManager.profilesFlow(uid).first()
        assertEquals(listOf("Profile 0", "Profile 1", "Profile 2", "Profile 3", "Profile 4"), created.map { it.name })

        val updated = AuthManager.updateProfile(uid, created[1].id, " Kids ", HayyaAvatarThemes.Green.id, "1234").getOrThrow()
        assertEquals("Kids", updated.name)
        assertTrue(updated.isLocked)
        // A PIN of only spaces counts as no PIN: the profile unlocks and its pinCode becomes null.
        val unlocked = AuthManager.updateProfile(uid, created[1].id, "Kids", HayyaAvatarThemes.Green.id, " ").getOrThrow()
        assertFalse(unlocked.isLocked)
        assertEquals(null, unlocked.pinCode)
        assertTrue(AuthManager.updateProfile(uid, "no_such_profile", "X", HayyaAvatarThemes.Red.id).isFailure)

        for (profile in created.drop(1)) assertTrue(AuthManager.deleteProfile(uid, profile.id).isSuccess)
        // Once profiles 1 to 4 are deleted, only created[0] is left, so deleting it fails and it
        // stays in the flow.
        assertTrue(AuthManager.deleteProfile(uid, created[0].id).isFailure)
        assertEquals(listOf(created[0].id), AuthManager.profilesFlow(uid).first().map { it.id })
    }

    @Test
    fun aUserWithoutProfilesGetsTheDefaultOne() = runBlocking {
        // The empty uid has no created profiles, yet the flow yields exactly one profile with a
        // fixed id and name.
        val profile = AuthManager.profilesFlow("").first().single()
        assertEquals("default_default_user" to "الرئيسي", profile.id to profile.name)
    }
}
