/*
 * Forwards each incoming map's list for one key downstream, substituting an empty list when the
 * key is missing.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

private class MyListFlowMapCollector(
    private val downstream: FlowCollector<List<MyListItem>>,
    private val key: String
) : FlowCollector<Map<String, List<MyListItem>>> {
        override suspend fun emit(value: Map<String, List<MyListItem>>) {
          downstream.emit(value[key] ?: emptyList())
        }
    }
