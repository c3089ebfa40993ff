/*
 * Narrows a flow of per-key list maps to one key's list, emitting an empty list whenever a map
 * lacks that key.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MyListFlowMap(
    private val upstream: Flow<Map<String, List<MyListItem>>>,
    private val key: String
) : Flow<List<MyListItem>> {
        override suspend fun collect(collector: FlowCollector<List<MyListItem>>) {
          upstream.collect { map ->
            collector.emit(map[key] ?: emptyList())
          }
        }
      }
