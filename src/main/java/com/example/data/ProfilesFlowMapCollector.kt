/*
 * Collector form of the profile mapping: each map passed to emit yields the list stored under
 * effectiveUid, or a one-item default profile list when that entry is missing or empty.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

private class ProfilesFlowMapCollector(
    private val downstream: FlowCollector<List<UserProfileData>>,
    private val effectiveUid: String
) : FlowCollector<Map<String, List<UserProfileData>>> {
        override suspend fun emit(value: Map<String, List<UserProfileData>>) {
          // A missing key and an empty list lead to the same default.
          val profiles = value[effectiveUid] ?: emptyList()
          if (profiles.isEmpty()) {
            // Create a default profile if no profiles exist
            downstream.emit(listOf(
              UserProfileData(
                id = "default_$effectiveUid",
                name = AuthManager._currentUser.value?.username?.ifBlank { "الرئيسي" } ?: "الرئيسي",
                avatarUrl = "hayya_avatar:h_red"
              )
            ))
          } else {
            downstream.emit(profiles)
          }
        }
    }
