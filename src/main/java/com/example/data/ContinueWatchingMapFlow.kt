/*
 * Derives one key's continue-watching list flow from a flow of keyed maps. Each collect call
 * collects the source again, through a ContinueWatchingMapCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** لوائح المشاهدة المستمرة حسب مفتاح [key]. */
class ContinueWatchingMapFlow(
    private val source: Flow<Map<String, List<ContinueWatchingItem>>>,
    private val key: String
) : Flow<List<ContinueWatchingItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContinueWatchingItem>>) {
        source.collect(ContinueWatchingMapCollector(collector, key))
    }
}
