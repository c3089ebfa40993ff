/*
 * Adapts a collector of keyed maps so that downstream receives only the list under one key, or an
 * empty list if the key is absent.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

class ContinueWatchingMapCollector(
    private val downstream: FlowCollector<List<ContinueWatchingItem>>,
    private val key: String
) : FlowCollector<Map<String, List<ContinueWatchingItem>>> {
    override suspend fun emit(value: Map<String, List<ContinueWatchingItem>>) {
        downstream.emit(value[key] ?: emptyList())
    }
}
