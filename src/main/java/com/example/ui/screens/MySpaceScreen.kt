/*
 * Shows the signed-in account, its viewing profiles and the current profile's continue-watching
 * and my-list rows. It also hosts an edit-profile dialog, the sign-in dialog and a full-screen
 * player overlay. Data flows one way: currentUser yields the uid, profilesFlow(uid) yields the
 * profiles, and the chosen profile keys both list flows. A LaunchedEffect pulls both lists from
 * the API whenever the uid or profile changes. The rows are drawn only from the collected flows,
 * and remember keys on the uid and profile id rebuild each flow and selection when the account or
 * profile changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AuthManager
import com.example.data.ContinueWatchingItem
import com.example.ui.components.HayyaAvatar
import com.example.ui.components.HayyaAvatarThemes
import com.example.ui.theme.brandRed
import com.example.ui.theme.darkSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The modifier comes from MainActivity and carries the scaffold padding; it is applied to the
 * outer Box.
 */
@Composable
fun MySpaceScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by AuthManager.currentUser.collectAsState()
    // Empty when signed out, and the profile and list flows are then requested for the empty uid.
    val currentUid = user?.uid ?: ""

    // Keyed on the uid, so a new flow is built only when the account changes; an empty list shows
    // until the flow emits.
    val profiles by remember(currentUid) { AuthManager.profilesFlow(currentUid) }.collectAsState(initial = emptyList())
    // Also keyed on the uid, so switching accounts resets the selection to empty.
    var selectedProfileId by remember(currentUid) { mutableStateOf("") }
    // An empty or unknown selection falls back to the first profile. Example: with profiles [A, B]
    // and selection "", A shows; tapping B shows B; if B is then deleted, the selection no longer
    // matches and A shows again.
    val currentProfile = profiles.find { it.id == selectedProfileId } ?: profiles.firstOrNull()
    // Empty when there are no profiles, and the list flows are still keyed on it.
    val profileId = currentProfile?.id ?: ""

    // Rebuilt when the uid or profile id changes, so switching profiles swaps both lists.
    val continueWatching by remember(currentUid, profileId) { AuthManager.continueWatchingFlow(currentUid, profileId) }.collectAsState(initial = emptyList())
    val myList by remember(currentUid, profileId) { AuthManager.myListFlow(currentUid, profileId) }.collectAsState(initial = emptyList())

    val showAuthDialog = remember { mutableStateOf(false) }
    val showEditProfileDialog = remember { mutableStateOf(false) }
    val editName = remember { mutableStateOf("") }
    val editAvatar = remember { mutableStateOf("") }
    val editPin = remember { mutableStateOf("") }
    // Plain remember without keys, so an add-profile error stays shown until the next add attempt
    // clears it.
    var addProfileError by remember { mutableStateOf("") }
    // Non-null while the player overlay is open; my-list entries are converted to this type before
    // playing.
    var playingItem by remember { mutableStateOf<ContinueWatchingItem?>(null) }

    // The current profile's lists are pulled from the server whenever it is shown
    LaunchedEffect(currentUid, profileId) {
        // currentProfile is the value from the composition that launched the effect; with no
        // profile, nothing is synced.
        if (currentProfile != null) {
            // My list is synced first, then continue watching, one after the other in this
            // coroutine.
            AuthManager.syncMyListFromApi(currentUid, profileId)
            AuthManager.syncContinueWatchingFromApi(currentUid, profileId)
        }
    }

    // The Box lets the player, drawn after the column, cover the whole page.
    Box(modifier = modifier.fillMaxSize()) {
        // The page scrolls as one column, so long lists lengthen the page instead of scrolling on
        // their own.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // --- Account ---
            val signedInUser = user
            // Signed out shows only the sign-in button; signed in shows the username and a
            // sign-out button.
            if (signedInUser == null) {
                Button(onClick = { showAuthDialog.value = true }) { Text("تسجيل الدخول") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(signedInUser.username, color = textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { AuthManager.signOut(context) }) { Text("تسجيل الخروج") }
                }
            }

            // --- Profiles ---
            Text("الملفات الشخصية", color = textPrimary, fontWeight = FontWeight.Bold)
            // Profiles sit in one row with no horizontal scroll. Tapping a profile selects it, and
            // the current profile's name is tinted brandRed.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                profiles.forEach { profile ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.clickable { selectedProfileId = profile.id }
                    ) {
                        HayyaAvatar(avatarUrl = profile.avatarUrl, modifier = Modifier.size(56.dp))
                        Text(
                            profile.name,
                            color = if (profile.id == profileId) brandRed else textMuted,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editing is offered only when a profile is current. The dialog fields are seeded
                // from that profile, with a missing avatar or PIN shown as empty text.
                if (currentProfile != null) {
                    TextButton(onClick = {
                        editName.value = currentProfile.name
                        editAvatar.value = currentProfile.avatarUrl ?: ""
                        editPin.value = currentProfile.pinCode ?: ""
                        showEditProfileDialog.value = true
                    }) { Text("تعديل الملف") }
                }
                // Adding a profile is offered even when none exists. The name counts the profiles
                // shown: with 2 profiles the new one is named "ملف 3", and it always gets the Blue
                // avatar.
                TextButton(onClick = {
                    scope.launch {
                        addProfileError = ""
                        // A failure's message, or empty text when it has none, is shown under the
                        // buttons.
                        AuthManager.createProfile(currentUid, "ملف ${profiles.size + 1}", HayyaAvatarThemes.Blue.id)
                            .onFailure { addProfileError = it.message ?: "" }
                    }
                }) { Text("إضافة ملف") }
            }
            if (addProfileError.isNotBlank()) {
                Text(addProfileError, color = brandRed, fontSize = 12.sp)
            }

            // The content sections need a current profile; without one, only the account and
            // profile parts show.
            if (currentProfile != null) {
                // --- Continue watching ---
                Text("متابعة المشاهدة", color = textPrimary, fontWeight = FontWeight.Bold)
                // Continue-watching rows show a progress bar, and play opens the overlay with the
                // item itself.
                continueWatching.forEach { item ->
                    ContentRow(
                        title = item.title,
                        progress = item.progress,
                        onPlay = { playingItem = item },
                        onRemove = { scope.launch { RemoveContinueWatchingAction(currentUid, currentProfile, item).run() } }
                    )
                }

                // --- My list ---
                Text("قائمتي", color = textPrimary, fontWeight = FontWeight.Bold)
                // My-list rows have no progress bar. Playing one builds a ContinueWatchingItem
                // from its content id, title, poster and stream URL, leaving the item's other
                // fields at their defaults.
                myList.forEach { item ->
                    ContentRow(
                        title = item.title,
                        progress = null,
                        onPlay = {
                            playingItem = ContinueWatchingItem(
                                contentId = item.contentId,
                                title = item.title,
                                posterUrl = item.posterUrl,
                                streamUrl = item.streamUrl
                            )
                        },
                        onRemove = MyListToggleAction(scope, currentUid, currentProfile, item)
                    )
                }
            }
        }

        // The player covers the page while playingItem is set, and back clears it. Genres come
        // from the item, so my-list entries pass the default value.
        playingItem?.let { item ->
            PlayerScreen(
                title = item.title,
                streamUrl = item.streamUrl,
                contentId = item.contentId,
                posterUrl = item.posterUrl,
                genres = item.genres,
                currentUid = currentUid,
                currentProfileId = profileId,
                onBack = { playingItem = null }
            )
        }
    }

    // The sign-in dialog closes on success or dismissal. The account section updates from the
    // currentUser flow, not from the callback's profile.
    if (showAuthDialog.value) {
        AuthDialog(
            onAuthSuccess = { showAuthDialog.value = false },
            onDismiss = { showAuthDialog.value = false }
        )
    }

    // The dialog needs a current profile too, so it disappears if that profile goes away. Its
    // dismiss button hides the dialog and then launches the deletion, while tapping outside only
    // closes it.
    if (showEditProfileDialog.value && currentProfile != null) {
        AlertDialog(
            onDismissRequest = { showEditProfileDialog.value = false },
            title = { Text("تعديل الملف الشخصي") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = editName.value,
                        onValueChange = { editName.value = it },
                        label = { Text("الاسم") },
                        modifier = Modifier.testTag("edit_profile_name")
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Avatars are picked from the fixed themes. The chosen one is drawn at 36
                        // dp instead of 28 dp, and its id is what gets saved.
                        HayyaAvatarThemes.allThemes.forEach { theme ->
                            HayyaAvatar(
                                avatarUrl = theme.id,
                                contentDescription = theme.name,
                                modifier = Modifier
                                    .size(if (editAvatar.value == theme.id) 36.dp else 28.dp)
                                    .clickable { editAvatar.value = theme.id }
                            )
                        }
                    }
                    OutlinedTextField(
                        value = editPin.value,
                        onValueChange = { editPin.value = it },
                        label = { Text("رمز PIN") }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(Dispatchers.Main) {
                        // Saving runs on the main thread. This button does not hide the dialog
                        // itself; it stays open until EditProfileSaver clears the visibility state
                        // it receives.
                        EditProfileSaver(currentUid, currentProfile, context, editName, editAvatar, editPin, showEditProfileDialog).save()
                    }
                }) { Text("حفظ") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showEditProfileDialog.value = false
                    scope.launch(Dispatchers.Main) { ProfileDeleter(currentUid, currentProfile, context).delete() }
                }) { Text("حذف الملف", color = brandRed) }
            }
        )
    }
}

/**
 * One content row: a title with an optional progress bar, followed by play and remove buttons. A
 * null progress hides the bar.
 */
@Composable
private fun ContentRow(title: String, progress: Float?, onPlay: () -> Unit, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(darkSurface, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title column takes all the width the two buttons leave.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 13.sp)
            if (progress != null) {
                // The progress is passed through unchanged, and the indicator reads it as a
                // fraction from 0 to 1.
                LinearProgressIndicator(progress = { progress }, color = brandRed, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }
        TextButton(onClick = onPlay) { Text("تشغيل") }
        TextButton(onClick = onRemove) { Text("إزالة", color = textMuted) }
    }
}
