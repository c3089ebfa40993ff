/*
 * Narrows a flow of profile lists keyed by user id to one user's list, never emitting an empty
 * list.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfilesFlowMap(
    private val upstream: Flow<Map<String, List<UserProfileData>>>,
    private val effectiveUid: String
) : Flow<List<UserProfileData>> {
        override suspend fun collect(collector: FlowCollector<List<UserProfileData>>) {
          upstream.collect { map ->
            val profiles = map[effectiveUid] ?: emptyList()
            if (profiles.isEmpty()) {
              collector.emit(listOf(
                UserProfileData(
                  id = "default_$effectiveUid",
                  name = AuthManager._currentUser.value?.username?.ifBlank { "الرئيسي" } ?: "الرئيسي",
                  avatarUrl = "hayya_avatar:h_red"
                )
              ))
            } else {
              collector.emit(profiles)
            }
          }
        }
      }
