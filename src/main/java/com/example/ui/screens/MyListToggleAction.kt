/*
 * A no-argument callback that toggles the item in the profile's list through
 * AuthManager.toggleMyList, passing the item's fields.
 */
package com.example.ui.screens

import com.example.data.AuthManager
import com.example.data.MyListItem
import com.example.data.UserProfileData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MyListToggleAction(
    private val coroutineScope: CoroutineScope,
    private val currentUid: String,
    private val currentProfile: UserProfileData,
    private val item: MyListItem,
) : () -> Unit {

    override fun invoke() {
        // invoke returns at once; the toggle runs later in coroutineScope and is cancelled along
        // with that scope.
        coroutineScope.launch {
            AuthManager.toggleMyList(
                currentUid,
                currentProfile.id,
                item.contentId,
                item.title,
                item.posterUrl,
                item.streamUrl,
                item.type
            )
        }
    }
}
