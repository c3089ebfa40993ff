/*
 * Serializable watch-progress record whose fields all have defaults. Computed getters reconcile
 * parallel position and duration fields, preferring the millisecond fields and falling back to the
 * seconds fields.
 */
package com.example.data

import java.io.Serializable

data class ContinueWatchingItem(
    val contentId: String = "",
    val mediaId: String = "",
    val title: String = "",
    val posterUrl: String = "",
    val streamUrl: String = "",
    val seasonNumber: Int = 1,
    val episodeNumber: Int = 1,
    val progressSeconds: Long = 0,
    val totalDurationSeconds: Long = 0,
    val lastWatchedPositionMs: Long = 0,
    val durationMs: Long = 1,
    val genres: List<String> = emptyList(),
    val lastWatched: Long = System.currentTimeMillis()
) : Serializable {
    /**
     * Falls back to contentId when mediaId is blank, including whitespace-only.
     */
    val effectiveMediaId: String
        get() = if (mediaId.isNotBlank()) mediaId else contentId

    /**
     * A value of zero or less counts as unset; e.g. progressSeconds 90 gives 90000.
     */
    val positionMs: Long
        get() = if (lastWatchedPositionMs > 0L) lastWatchedPositionMs else progressSeconds * 1000L

    /**
     * Durations of 1 or less, including the default of 1, count as unset; the result is never
     * below 1.
     */
    val effectiveDurationMs: Long
        get() = if (durationMs > 1L) durationMs else (totalDurationSeconds * 1000L).coerceAtLeast(1L)

    /**
     * Clamped to 0..1; e.g. 90000 of 180000 ms gives 0.5.
     */
    val progress: Float
        get() = if (effectiveDurationMs > 0) (positionMs.toFloat() / effectiveDurationMs).coerceIn(0f, 1f) else 0f
}
