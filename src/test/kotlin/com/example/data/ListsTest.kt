/*
 * Checks the lists AuthManager keeps for a user and profile against what backend.server then
 * holds: the my-list toggle, continue-watching progress with its cap and removal, and the genre
 * seed for recommendations. Each test calls AuthManager, reads its flows with first() and compares
 * the result with the server. Setting _myLists or _continueWatching to an empty map before a sync
 * empties the local copy, so anything that comes back can only have come from the server.
 */
package com.example.data

import com.example.BackendRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun toggleAddsThenRemovesAndSyncPullsTheServersList() = runBlocking {
        // A true result means the toggle added the item. The same call then returns false and
        // removes the item from both sides, even though the stream URL is left off.
        assertTrue(AuthManager.toggleMyList("u1", "p1", "550", "Fight Club", "poster", "https://s/550").getOrThrow())
        assertEquals(listOf("550"), backend.server.myList("u1", "p1"))
        assertEquals(listOf("550"), AuthManager.myListFlow("u1", "p1").first().map { it.contentId })
        assertFalse(AuthManager.toggleMyList("u1", "p1", "550", "Fight Club", "poster").getOrThrow())
        assertEquals(emptyList<String>(), backend.server.myList("u1", "p1"))

        AuthManager.toggleMyList("u1", "p1", "603", "The Matrix", "poster", "https://s/603")
        AuthManager._myLists.value = emptyMap()
        AuthManager.syncMyListFromApi("u1", "p1")
        val synced = AuthManager.myListFlow("u1", "p1").first().single()
        assertEquals(listOf("603", "The Matrix", "https://s/603"), listOf(synced.contentId, synced.title, synced.streamUrl))
    }

    @Test
    fun progressIsSavedUnderTheMediaIdCappedRemovedAndSynced() = runBlocking {
        // The id ep_1399_2_5, with season 2 and episode 5, is stored under media id 1399. The
        // 125_000 ms and 3_600_000 ms reach the server as 125 and 3600 seconds, and the stream URL
        // is built from the show id, season and episode.
        AuthManager.savePlaybackProgress("u1", "p1", "ep_1399_2_5", "GoT", "poster", "", 125_000L, 3_600_000L, seasonNum = 2, episodeNum = 5)
        assertEquals(125_000L, AuthManager.getSavedPlaybackPosition("u1", "p1", "1399"))
        val saved = AuthManager.continueWatchingFlow("u1", "p1").first().single()
        assertEquals("https://vidsrc.to/embed/tv/1399/2/5", saved.streamUrl)
        val remote = backend.server.continueWatching("u1").single()
        assertEquals(listOf("1399", 125L, 3600L), listOf(remote.getString("media_id"), remote.getLong("progress_seconds"), remote.getLong("total_duration_seconds")))

        // Thirty more saves make 31 entries. The newest, m30, comes first, and the oldest, 1399,
        // falls off the local list while the server still keeps it.
        for (i in 1..30) AuthManager.savePlaybackProgress("u1", "p1", "m$i", "Movie $i", "", "", 60_000L, 120_000L)
        val capped = AuthManager.continueWatchingFlow("u1", "p1").first()
        assertEquals(30, capped.size)
        assertEquals("m30", capped.first().contentId)
        assertNull(AuthManager.getSavedPlaybackPosition("u1", "p1", "1399"))

        AuthManager.removeContinueWatching("u1", "p1", "m30")
        assertFalse(AuthManager.continueWatchingFlow("u1", "p1").first().any { it.contentId == "m30" })
        assertFalse(backend.server.continueWatching("u1").any { it.getString("media_id") == "m30" })

        AuthManager._continueWatching.value = emptyMap()
        // After m30 is removed, the server holds m1 to m29 and 1399. The sync therefore brings
        // back 30 items, and the 125 seconds stored for 1399 return as 125_000 ms.
        AuthManager.syncContinueWatchingFromApi("u1", "p1")
        val synced = AuthManager.continueWatchingFlow("u1", "p1").first()
        assertEquals(30, synced.size)
        assertEquals(125_000L, synced.first { it.mediaId == "1399" }.positionMs)
    }

    @Test
    fun recommendationSeedIsTheTopGenreElseTheDefaults() = runBlocking {
        assertEquals("أكشن" to listOf("أكشن", "إثارة", "مغامرة"), AuthManager.fetchSmartRecommendationSeed("u1", "p1"))
        // كوميديا appears in both saves and دراما in only one, so with a count of 2 against 1 the
        // seed becomes كوميديا.
        AuthManager.savePlaybackProgress("u1", "p1", "1", "A", "", "", 5_000L, 10_000L, listOf("دراما", "كوميديا"))
        AuthManager.savePlaybackProgress("u1", "p1", "2", "B", "", "", 5_000L, 10_000L, listOf("كوميديا"))
        assertEquals("كوميديا" to listOf("كوميديا"), AuthManager.fetchSmartRecommendationSeed("u1", "p1"))
    }
}
