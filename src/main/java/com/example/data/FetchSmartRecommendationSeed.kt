package com.example.data

/**
 * Returns the most frequent genre among the profile's continue watching items as a recommendation seed,
 * falling back to a default genre set when none is found.
 */
internal suspend fun fetchSmartRecommendationSeedRequest(uid: String, profileId: String): Pair<String, List<String>> {
    val lists = AuthManager._continueWatching.value[AuthManager.getMyListKey(uid, profileId)] ?: emptyList()
    val genresCount = mutableMapOf<String, Int>()
    lists.forEach { item ->
        item.genres.forEach { g ->
            genresCount[g] = (genresCount[g] ?: 0) + 1
        }
    }
    // Ties go to whichever genre the map yields first, which follows first-seen order.
    val topGenre = genresCount.maxByOrNull { it.value }?.key
    return if (topGenre != null) {
        // A found genre gives a single-element seed list, unlike the three-genre fallback.
        topGenre to listOf(topGenre)
    } else {
        "أكشن" to listOf("أكشن", "إثارة", "مغامرة")
    }
}
