/*
 * Plays a title either in a WebView pointed at an embed page or in a native VideoView, and records
 * watch progress through AuthManager. The stream URL and content ID are parsed once into an ID, a
 * TV flag and season and episode strings. When an ID is found, a server number picks one of four
 * embed URL templates; otherwise the stream URL is used as is. A URL that starts with http and
 * does not end in .mp4 or .m3u8 goes to the WebView, and anything else goes to the VideoView.
 * Position and duration are Compose state that the native player writes and three save sites read:
 * a placeholder save when playback opens, a sync on each change, and a last save on dispose, which
 * also restores the activity's orientation and system bars. A tap, touch or key press shows a top
 * bar with a back button and the title, which hides itself five seconds later.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.AuthManager
import com.example.ui.theme.brandSilver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point of the player screen. A positive initialPositionMs overrides any saved position. A
 * blank currentUid turns off all three progress saves, and a blank currentProfileId is saved as
 * "default_profile".
 */
@Composable
fun PlayerScreen(
    title: String,
    streamUrl: String,
    contentId: String = "",
    posterUrl: String = "",
    genres: List<String> = emptyList(),
    initialPositionMs: Long = 0L,
    currentUid: String = "",
    currentProfileId: String = "",
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is used for toasts and is cast to Activity for the orientation lock, the window
    // flags and the full-screen custom view; when it is not an Activity, those steps are skipped.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Helper functions to parse URL parameters without string index exceptions
    fun String.paramBetween(prefix: String): String {
        // The return inside let leaves paramBetween itself, since let is inline, so a missing
        // prefix gives an empty string without any substring call. For example, "?tmdb=550&s=2"
        // with "tmdb=" starts right after the prefix at "550".
        val startIdx = this.indexOf(prefix).let { idx ->
            if (idx == -1) return ""
            idx + prefix.length
        }
        // The search for & starts at the value, so an & earlier in the string is not taken; with
        // no later &, the value runs to the end of the string.
        val endIdx = this.indexOf("&", startIdx).let { if (it == -1) this.length else it }
        // The result is trimmed and may be empty, as with "tmdb=" at the very end of the URL;
        // callers treat that empty string as a found value.
        return this.substring(startIdx, endIdx).trim()
    }

    // Takes what follows the first prefix, cuts it at the first ? or &, and splits it on slashes.
    fun String.safePathSegments(prefix: String): List<String> {
        // For "/embed/tv/1399/2/5?x=1" with "/embed/tv/", this leaves "1399/2/5". When the prefix
        // is absent, substringAfter returns the whole string, so callers test contains before
        // calling.
        val afterPrefix = this.substringAfter(prefix).substringBefore("?").substringBefore("&")
        // The example above splits into ["1399", "2", "5"]. A trailing slash gives a last empty
        // segment, which is why callers check isNotBlank.
        return afterPrefix.split("/")
    }

    // Derive clean TMDB ID (movie or episode level)
    val cleanTmdbId = remember(streamUrl, contentId) {
        // Branches are tried in order, so tmdb= wins over video_id=, and both win over the path
        // forms. A matched branch that yields null, such as "/embed/movie/" with nothing after it,
        // does not fall through to contentId. The result is null only then or when no branch
        // applies.
        when {
            streamUrl.contains("tmdb=") -> streamUrl.paramBetween("tmdb=")
            streamUrl.contains("video_id=") -> streamUrl.paramBetween("video_id=")
            streamUrl.contains("/embed/movie/") -> streamUrl.safePathSegments("/embed/movie/").firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
            streamUrl.contains("/embed/tv/") -> streamUrl.safePathSegments("/embed/tv/").firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
            // contentId is used only when the URL carries no ID in any of the four forms above.
            contentId.isNotBlank() -> {
                val sanitizedId = contentId.trim()
                // An episode ID gives its second underscore part: "ep_1399_2_5" yields "1399".
                if (sanitizedId.startsWith("ep_")) {
                    val split = sanitizedId.split("_")
                    if (split.size >= 2) split[1] else sanitizedId
                } else {
                    sanitizedId
                }
            }
            else -> null
        }
    }

    // Whether the top controls overlay is shown
    var isControlsVisible by remember { mutableStateOf(true) }
    
    // TV / Episode params extracted or pre-filled from streamUrl /embed/tv/ path
    val isTvShow = remember(streamUrl, contentId) {
        // "/tv" is a plain substring test, so it matches the "/embed/tv/" path form and any other
        // path containing "/tv". Only "?s=" is tested for a short season parameter, and "episode="
        // for an episode.
        streamUrl.contains("/tv") || streamUrl.contains("&season=") || streamUrl.contains("?s=") || contentId.startsWith("ep_") || streamUrl.contains("episode=")
    }
    val tvSeason = remember(streamUrl, contentId) {
        // "season=" must be tested before "s=", and "s=" only counts after "?" or "&", so that
        // no other parameter whose name ends in "s" is taken for it. Each fallback ends in "1", so
        // there is always a season string.
        when {
            // "season=" is searched in the whole URL, so "?season=3&episode=7" gives "3".
            streamUrl.contains("season=") -> streamUrl.paramBetween("season=")
            streamUrl.contains("?s=") -> streamUrl.paramBetween("?s=")
            streamUrl.contains("&s=") -> streamUrl.paramBetween("&s=")
            // In the path form, the second segment is the season: "/embed/tv/1399/2/5" gives "2",
            // and "/embed/tv/1399" gives "1".
            streamUrl.contains("/embed/tv/") -> streamUrl.safePathSegments("/embed/tv/").let { if (it.size >= 2 && it[1].isNotBlank()) it[1] else "1" }
            // Episode IDs are read by position: "ep_1399_2_5" gives season "2", while "ep_1399"
            // has only two parts and gives "1".
            contentId.startsWith("ep_") -> contentId.split("_").let { if (it.size >= 3) it[2] else "1" }
            else -> "1"
        }
    }
    // Like the season, this always yields a string; a found but empty parameter stays empty here
    // and is only mapped to 1 in episodeNum.
    val tvEpisode = remember(streamUrl, contentId) {
        when {
            // "episode=" is checked before "e=", and "e=" only after "?" or "&", for the same
            // reasons as the season lookup.
            streamUrl.contains("episode=") -> streamUrl.paramBetween("episode=")
            streamUrl.contains("?e=") -> streamUrl.paramBetween("?e=")
            streamUrl.contains("&e=") -> streamUrl.paramBetween("&e=")
            // The path form's third segment is the episode: "/embed/tv/1399/2/5" gives "5", and
            // "/embed/tv/1399/2" gives "1".
            streamUrl.contains("/embed/tv/") -> streamUrl.safePathSegments("/embed/tv/").let { if (it.size >= 3 && it[2].isNotBlank()) it[2] else "1" }
            // "ep_1399_2_5" gives "5"; "ep_1399_2" has three parts and gives "1".
            contentId.startsWith("ep_") -> contentId.split("_").let { if (it.size >= 4) it[3] else "1" }
            else -> "1"
        }
    }
    // The numeric forms go only into the progress record. A blank or non-numeric string becomes 1,
    // while the embed URLs below still use the raw tvSeason and tvEpisode strings.
    val seasonNum = remember(tvSeason) { tvSeason.toIntOrNull() ?: 1 }
    val episodeNum = remember(tvEpisode) { tvEpisode.toIntOrNull() ?: 1 }

    // Effective media ID used as the progress key
    val effectiveMediaId = remember(cleanTmdbId, contentId, title) {
        // The elvis operator only replaces null. An empty ID parsed from a bare "tmdb=" is kept as
        // the key, and title is used only when there is no ID and contentId is blank.
        cleanTmdbId ?: contentId.ifBlank { title }
    }

    // Start position: explicit initialPositionMs, else the saved position
    val effectiveStartPos = remember(initialPositionMs, currentUid, currentProfileId, effectiveMediaId) {
        // The saved lookup runs only when no explicit start is given, and a missing saved entry
        // gives 0, so playback starts from the beginning.
        if (initialPositionMs > 0L) initialPositionMs
        else AuthManager.getSavedPlaybackPosition(currentUid, currentProfileId, effectiveMediaId) ?: 0L
    }

    // Dynamic player tracking states
    var currentPositionMs by remember { mutableStateOf(effectiveStartPos) }
    // Duration starts at 1000 ms, which fails the sync effect's "above 1000" test. Nothing is
    // synced until the native player reports a longer duration, even when the start position is
    // already above 1000.
    var totalDurationMs by remember { mutableStateOf(1000L) }

    // Notify user if resuming an active watching position
    LaunchedEffect(effectiveStartPos) {
        // Only resume points past 3 s are announced; the effect runs once per distinct start
        // value.
        if (effectiveStartPos > 3000L) {
            // Whole-number division splits the position: 125000 ms gives 2 minutes and 5 seconds,
            // while 45000 ms gives 0 minutes, so only the seconds form is shown.
            val mins = (effectiveStartPos / 60000).toInt()
            val secs = ((effectiveStartPos % 60000) / 1000).toInt()
            val desc = if (mins > 0) "$mins دقيقة و $secs ثانية" else "$secs ثانية"
            // The toast shows on the composition's context and needs no Activity.
            Toast.makeText(context, "جاري استكمال المشاهدة من: $desc", Toast.LENGTH_SHORT).show()
        }
    }

    // Optimistically mark as 'watching' (in-progress) as soon as playback opens,
    // with a non-zero progress of 1000ms.
    LaunchedEffect(currentUid, currentProfileId, effectiveMediaId, streamUrl, seasonNum, episodeNum) {
        // Runs again whenever the user, profile, key, URL or episode changes. It writes 1000 ms
        // for both position and duration, a pair that the sync effect below never writes because
        // it needs both values above 1000.
        if (currentUid.isNotBlank() && effectiveMediaId.isNotBlank()) {
            // This is the same "default_profile" substitute that the sync effect and the dispose
            // handler use, so all three writes land under one profile.
            val targetProfile = currentProfileId.ifBlank { "default_profile" }
            AuthManager.savePlaybackProgress(
                uid = currentUid,
                profileId = targetProfile,
                mediaId = effectiveMediaId,
                title = title,
                posterUrl = posterUrl,
                streamUrl = streamUrl,
                currentPosMs = 1000L,
                totalDurationMs = 1000L,
                genres = genres,
                seasonNum = seasonNum,
                episodeNum = episodeNum,
                tmdbId = effectiveMediaId
            )
        }
    }

    // Auto-hide controls after 5 seconds if shown
    LaunchedEffect(isControlsVisible) {
        // The effect is keyed on the flag, so each change restarts it: turning the bar on starts a
        // fresh 5 s wait, and turning it off cancels any wait still pending. Setting true while
        // already true leaves the key unchanged, so taps on a visible bar do not extend the timer.
        if (isControlsVisible) {
            delay(5000L)
            isControlsVisible = false
        }
    }

    // Sync progress whenever the tracked position or duration changes
    LaunchedEffect(currentUid, currentProfileId, currentPositionMs, totalDurationMs) {
        // Keyed on position and duration, so each new sample from the native player runs this
        // again. The floors skip the initial state and a live stream whose duration was clamped to
        // 1000. The web branch never writes these values, so for web streams only the placeholder
        // save above applies.
        if (currentUid.isNotBlank() && currentPositionMs > 1000L && totalDurationMs > 1000L) {
            val targetProfile = currentProfileId.ifBlank { "default_profile" }
            AuthManager.savePlaybackProgress(
                uid = currentUid,
                profileId = targetProfile,
                mediaId = effectiveMediaId,
                title = title,
                posterUrl = posterUrl,
                streamUrl = streamUrl,
                currentPosMs = currentPositionMs,
                totalDurationMs = totalDurationMs,
                genres = genres,
                seasonNum = seasonNum,
                episodeNum = episodeNum,
                tmdbId = effectiveMediaId
            )
        }
    }

    // Lock orientation & full immersive sticky mode
    val currentActiveCustomView = remember { mutableStateOf<View?>(null) }
    // Keyed on Unit, so setup runs once on entry and onDispose once on exit. Parameters such as
    // currentUid and title are captured from the first composition, while position, duration and
    // the custom view are read through their state holders, so they give the values at disposal.
    DisposableEffect(Unit) {
        // The orientation in force is saved before the lock so that onDispose can put it back.
        val activity = context as? Activity
        // Without an Activity this is null, and the restore falls back to UNSPECIFIED.
        val originalOrientation = activity?.requestedOrientation

        // Lock screen orientation to Landscape for a cinematic streaming view
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Apply full-sticky immersive flags
        val window = activity?.window
        // The decor view gets the immersive flags, and onShowCustomView also attaches the
        // full-screen element to it.
        val decorView = window?.decorView
        // These flags hide the status and navigation bars and lay content out behind them.
        // IMMERSIVE_STICKY makes bars that a swipe reveals hide again on their own.
        decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        onDispose {
            // Final progress sync on exit
            if (currentUid.isNotBlank() && currentPositionMs > 1000L) {
                // Position and duration are copied into locals so that the launched save keeps the
                // values held at this moment.
                val finalPositionMs = currentPositionMs
                val finalDurationMs = totalDurationMs
                // The composition's own scopes are cancelled once this runs, so the last save uses
                // a new scope on the IO dispatcher, which nothing cancels.
                CoroutineScope(Dispatchers.IO).launch {
                    AuthManager.savePlaybackProgress(
                        uid = currentUid,
                        profileId = currentProfileId.ifBlank { "default_profile" },
                        mediaId = effectiveMediaId,
                        title = title,
                        posterUrl = posterUrl,
                        streamUrl = streamUrl,
                        currentPosMs = finalPositionMs,
                        totalDurationMs = finalDurationMs,
                        genres = genres,
                        seasonNum = seasonNum,
                        episodeNum = episodeNum,
                        tmdbId = effectiveMediaId
                    )
                }
            }
            // Restore UI look & feel on exit
            if (currentActiveCustomView.value != null) {
                (decorView as? ViewGroup)?.removeView(currentActiveCustomView.value)
                // The view removed just above is the full-screen element from onShowCustomView. It
                // sits on the decor view, outside the Compose tree, so leaving the screen would
                // not remove it otherwise.
                currentActiveCustomView.value = null
            }
            // UNSPECIFIED lets the system choose again when there was no saved orientation.
            activity?.requestedOrientation = originalOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // All flags are cleared at once instead of restoring the earlier ones, so the system
            // bars come back visible.
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    // Dynamic server fallback mapping
    var selectedServer by rememberSaveable { mutableStateOf(1) }
    
    // Rebuilt when the server or any parsed value changes. selectedServer is rememberSaveable, so
    // the choice survives activity recreation.
    val resolvedUrl = remember(selectedServer, streamUrl, cleanTmdbId, isTvShow, tvSeason, tvEpisode) {
        // A blank ID, such as one parsed from a bare "tmdb=", fails this test, and the stream URL
        // is used instead.
        if (cleanTmdbId != null && cleanTmdbId.isNotBlank()) {
            if (isTvShow) {
                // Servers 1 and 4 take season and episode as path segments, and servers 2 and 3
                // take them as query parameters with a fixed sub=ar. These are the forms the
                // parsers above read back. For ID 1399, season 2, episode 5, server 1 gives a path
                // ending in /embed/tv/1399/2/5.
                when (selectedServer) {
                    1 -> "https://vidsrc.to/embed/tv/$cleanTmdbId/$tvSeason/$tvEpisode"
                    2 -> "https://vidsrc.me/embed/tv?tmdb=$cleanTmdbId&season=$tvSeason&episode=$tvEpisode&sub=ar"
                    3 -> "https://multiembed.mov/?video_id=$cleanTmdbId&s=$tvSeason&e=$tvEpisode&sub=ar"
                    4 -> "https://vidsrc.xyz/embed/tv/$cleanTmdbId/$tvSeason/$tvEpisode"
                    else -> "https://vidsrc.to/embed/tv/$cleanTmdbId/$tvSeason/$tvEpisode"
                }
            } else {
                // The movie forms are the TV forms without season and episode. Any server number
                // outside 1 to 4 falls back to the server 1 form in both branches.
                when (selectedServer) {
                    1 -> "https://vidsrc.to/embed/movie/$cleanTmdbId"
                    2 -> "https://vidsrc.me/embed/movie?tmdb=$cleanTmdbId&sub=ar"
                    3 -> "https://multiembed.mov/?video_id=$cleanTmdbId&sub=ar"
                    4 -> "https://vidsrc.xyz/embed/movie/$cleanTmdbId"
                    else -> "https://vidsrc.to/embed/movie/$cleanTmdbId"
                }
            }
        } else {
            // Without an ID, for example a direct .mp4 link, the stream URL passes through
            // unchanged, and the server choice has no effect on it.
            streamUrl
        }
    }

    // The test looks at the end of the whole string, so ".../a.mp4?t=1" does not end in .mp4 and
    // goes to the WebView. Non-http URIs, such as content or file URIs, go to the VideoView.
    val isWebStream =
        resolvedUrl.startsWith("http") && !resolvedUrl.endsWith(".mp4") && !resolvedUrl.endsWith(".m3u8")

    // Keyed on resolvedUrl, so every new URL starts with no error and the loading overlay shown.
    var hasWebError by remember(resolvedUrl) { mutableStateOf(false) }
    var isWebLoading by remember(resolvedUrl) { mutableStateOf(true) }
    // This counter is not keyed. Bumping it changes the key() below, which remounts the WebView
    // even when the URL is the same.
    var webReloadTrigger by remember { mutableStateOf(0) }

    // The outer box catches taps that no child consumes. indication = null draws no ripple over
    // the video.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // A tap only starts a new hide timer when the bar was hidden, since setting true
                // again changes no state.
                isControlsVisible = true
            },
        contentAlignment = Alignment.TopStart
    ) {
        // --- Central Video Renderer ---
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The web and native branches keep separate loading and error state. Only the native
            // branch samples position, and only the web branch offers a server choice.
            if (isWebStream) {
                // Remount WebView with fresh state if trigger changes
                key(webReloadTrigger, resolvedUrl) {
                    // A changed key discards this AndroidView, so onRelease destroys the old
                    // WebView and factory builds a new one.
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                
                                // The client only drives the two flags behind the overlays below;
                                // navigation is left to the default handling.
                                webViewClient = object : WebViewClient() {
                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        super.onPageFinished(view, url)
                                        // This clears only the spinner and does not touch
                                        // hasWebError, so an error screen already shown stays up.
                                        isWebLoading = false
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?
                                    ) {
                                        super.onReceivedError(view, request, error)
                                        // Failures of sub-resources, such as images or scripts
                                        // inside the page, are ignored. Only a main-frame failure,
                                        // or one for the exact resolved URL, shows the error
                                        // screen.
                                        if (request?.isForMainFrame == true || request?.url?.toString() == resolvedUrl) {
                                            isWebLoading = false
                                            hasWebError = true
                                        }
                                    }
                                }

                                // The chrome client moves the page's full-screen element, such as
                                // an HTML5 video put into full-screen mode, onto the activity's
                                // decor view so it covers the whole window above Compose.
                                webChromeClient = object : WebChromeClient() {
                                    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                        // Without an Activity window, the request returns at once
                                        // and nothing is attached.
                                        val decor = (context as? Activity)?.window?.decorView as? ViewGroup ?: return
                                        // Any element still attached from an earlier call is
                                        // removed first, so at most one custom view sits on the
                                        // decor view.
                                        currentActiveCustomView.value?.let { decor.removeView(it) }
                                        currentActiveCustomView.value = view
                                        if (view != null) {
                                            decor.addView(
                                                view,
                                                ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT
                                                )
                                            )
                                        }
                                    }

                                    override fun onHideCustomView() {
                                        // This clears the same shared reference that onDispose
                                        // reads, so whichever of the two runs first takes the view
                                        // off and nulls it, and the other finds nothing left to
                                        // remove.
                                        val decor = (context as? Activity)?.window?.decorView as? ViewGroup
                                        currentActiveCustomView.value?.let { decor?.removeView(it) }
                                        currentActiveCustomView.value = null
                                    }
                                }

                                settings.apply {
                                    // JavaScript must be on for the evaluateJavascript call in the
                                    // key listener below.
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    // With the gesture requirement off, a page may start its video
                                    // on load without a tap.
                                    mediaPlaybackRequiresUserGesture = false
                                    // Wide viewport with overview mode scales the page to fit the
                                    // view width.
                                    useWideViewPort = true
                                    loadWithOverviewMode = true
                                    // This lets an https page load http subresources, such as
                                    // media segments.
                                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                                    // Block pop-up windows
                                    setSupportMultipleWindows(false)
                                    // With multiple windows unsupported, links that target a new
                                    // window load in this same view. Scripts also cannot open
                                    // windows without a user gesture.
                                    javaScriptCanOpenWindowsAutomatically = false
                                }

                // The WebView takes focus so that D-pad and Enter presses reach the key listener
                // below.
                isFocusable = true
                isFocusableInTouchMode = true
                // The int focusable property exists only from API 26, hence the version check.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    focusable = android.view.View.FOCUSABLE
                }
                requestFocus()

                // Touches inside the WebView go to the view, not to the outer clickable box, so
                // the view shows the controls itself.
                setOnTouchListener { _, _ ->
                    isControlsVisible = true
                    // Returning false lets the WebView handle the touch as usual.
                    false
                }

                // Every key event, up or down, shows the controls. Only Enter and D-pad center on
                // key down are handled; other keys and all key-up events return false, so the
                // WebView's own focus movement and scrolling still work.
                setOnKeyListener { v, keyCode, event ->
                    isControlsVisible = true
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                                // The listener is set on this WebView, so the cast holds for its
                                // events.
                                val wv = v as WebView
                                // The script clicks the deepest focused element, descending
                                // through iframes whose documents it can read. If only the body is
                                // focused, it toggles the first page video, then the first video
                                // in a readable iframe, then clicks an element whose class or id
                                // contains "play", and finally dispatches a click at the viewport
                                // center. Reading a cross-origin iframe throws, and the try blocks
                                // swallow that. Each click is sent both through click() and a
                                // dispatched MouseEvent.
                                wv.evaluateJavascript(
                                    """
                                    (function() {
                                        var el = document.activeElement;
                                        function getDeepestActiveElement(element) {
                                            if (element && element.tagName === 'IFRAME') {
                                                try {
                                                    var iframeDoc = element.contentDocument || element.contentWindow.document;
                                                    if (iframeDoc && iframeDoc.activeElement && iframeDoc.activeElement !== iframeDoc.body) {
                                                        return getDeepestActiveElement(iframeDoc.activeElement);
                                                    }
                                                } catch (e) {}
                                            }
                                            return element;
                                        }
                                        var target = getDeepestActiveElement(el);
                                        if (target && target !== document.body) {
                                            target.click();
                                            var clickEvent = new MouseEvent('click', {
                                                bubbles: true,
                                                cancelable: true,
                                                view: target.ownerDocument.defaultView || window
                                            });
                                            target.dispatchEvent(clickEvent);
                                        } else {
                                            // Fallback to play/pause of video
                                            var video = document.querySelector('video');
                                            if (video) {
                                                if (video.paused) {
                                                    video.play().catch(function() {});
                                                } else {
                                                    video.pause();
                                                }
                                            } else {
                                                // Search in iframes
                                                var iframes = document.querySelectorAll('iframe');
                                                var handled = false;
                                                for (var i = 0; i < iframes.length; i++) {
                                                    try {
                                                        var iframeDoc = iframes[i].contentDocument || iframes[i].contentWindow.document;
                                                        var iframeVideo = iframeDoc.querySelector('video');
                                                        if (iframeVideo) {
                                                            if (iframeVideo.paused) {
                                                                iframeVideo.play().catch(function() {});
                                                            } else {
                                                                iframeVideo.pause();
                                                            }
                                                            handled = true;
                                                            break;
                                                        }
                                                    } catch(e) {}
                                                }
                                                if (!handled) {
                                                    var playButton = document.querySelector('button[class*="play"], div[class*="play"], svg[class*="play"], [id*="play"]');
                                                    if (playButton) {
                                                        playButton.click();
                                                        playButton.dispatchEvent(new MouseEvent('click', { bubbles: true, cancelable: true, view: window }));
                                                    } else {
                                                        var x = window.innerWidth / 2;
                                                        var y = window.innerHeight / 2;
                                                        var clickEvent = new MouseEvent('click', {
                                                            clientX: x,
                                                            clientY: y,
                                                            bubbles: true,
                                                            cancelable: true,
                                                            view: window
                                                        });
                                                        document.elementFromPoint(x, y)?.dispatchEvent(clickEvent);
                                                    }
                                                }
                                            }
                                        }
                                    })();
                                    """.trimIndent(), null
                                )
                                // Consuming the key keeps the WebView from also acting on Enter
                                // itself.
                                true
                            }
                            else -> false
                        }
                    } else {
                        false
                    }
                }

                // The first load happens here. A new URL also changes the key() above, which
                // builds a fresh view that loads it in turn.
                loadUrl(resolvedUrl)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .testTag("webview_player"),
        // A WebView replaced by a retry or a server switch, or left behind, stops its page here.
        onRelease = { webView -> webView.destroy() },
        update = { webView ->
            if (webView.url != resolvedUrl) {
                // The load runs only when the view's current URL differs, so a run of update with
                // the page already at resolvedUrl does not reload it.
                webView.loadUrl(resolvedUrl)
            }
            webView.requestFocus()
        }
    )
}

// Show loading overlay during initialization of the web player
if (isWebLoading) {
    // The backdrop is half-transparent, so the page shows behind the spinner until onPageFinished
    // or a main-frame error clears it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = brandSilver)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "جاري تهيئة مشغل البث...",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// Show error screen with alternative server selection control
if (hasWebError) {
    // The error screen has an opaque background and is drawn over the still-mounted WebView,
    // hiding the failed page.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Tv,
            contentDescription = "Error",
            modifier = Modifier.size(64.dp),
            tint = Color.Gray
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "تعذر تشغيل هذا السيرفر، يرجى التبديل إلى سيرفر بديل أو إعادة المحاولة.",
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(16.dp))

        // Quick Server Selector row
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // These numbers match the branches of resolvedUrl; the button for the current server
            // is highlighted.
            listOf(
                1 to "سيرفر 1 (VidSrc)",
                2 to "سيرفر 2 (Me)",
                3 to "سيرفر 3 (Multi)",
                4 to "سيرفر 4 (XYZ)"
            ).forEach { (srv, label) ->
                val isSelected = selectedServer == srv
                // Changing selectedServer already changes resolvedUrl and the key when there is an
                // ID. The trigger bump also remounts the view when picking the current server
                // again or when the URL has no ID, in which case the server choice does not change
                // the URL.
                Button(
                    onClick = {
                        selectedServer = srv
                        hasWebError = false // reset error visually, show loader
                        isWebLoading = true
                        webReloadTrigger += 1 // force recreate of webview
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isSelected) brandSilver else Color(0xFF2A2A32),
                        contentColor = if (isSelected) Color.Black else Color.White
                    )
                ) {
                    Text(label, fontSize = 12.sp)
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Reload current server
        OutlinedButton(
            onClick = {
                hasWebError = false
                isWebLoading = true
                webReloadTrigger += 1
            },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            content = {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text("إعادة محاولة", fontSize = 12.sp)
            }
        )
    }
}
            } else {
                // Playback state for native VideoView
                var isVideoLoading by remember { mutableStateOf(true) }
                // This state lives inside the native branch, so it starts over if the branch is
                // left and entered again.
                var hasVideoError by remember { mutableStateOf(false) }
                // Bumping this counter remounts the VideoView, which loads the URI again; a retry
                // needs that.
                var videoReloadTrigger by remember { mutableStateOf(0) }
                // Counts up every 5 s. The update block below reads it, so it runs again on each
                // tick and samples the playing position.
                var positionSampleTick by remember { mutableStateOf(0) }
                // The loop runs until the branch leaves composition, which cancels the effect.
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(5000L)
                        positionSampleTick += 1
                    }
                }

                // Native player for direct .mp4 / .m3u8 or non-http streams
                key(videoReloadTrigger) {
                    // Bumping videoReloadTrigger discards this VideoView and builds a new one,
                    // which prepares the URI again.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )

                                // Attach the Android MediaController
                                val mediaController = MediaController(ctx)
                                // Anchored to the VideoView itself, the controller's bar appears
                                // over the video's area.
                                mediaController.setAnchorView(this)
                                setMediaController(mediaController)

                                // Setting the URI starts preparation in the background; the
                                // prepared and error listeners below report the outcome.
                                setVideoURI(Uri.parse(resolvedUrl))

                                // Allow D-Pad controls directly on VideoView
                                isFocusable = true
                                isFocusableInTouchMode = true
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    focusable = android.view.View.FOCUSABLE
                                }
                                // The view takes focus so the key listener below receives D-pad
                                // presses.
                                requestFocus()

                                // As in the web branch, touches reach the view rather than the
                                // outer box, and returning false keeps the MediaController's own
                                // touch handling.
                                setOnTouchListener { _, _ ->
                                    isControlsVisible = true
                                    false
                                }

                                // Left and right seek by 10 s, clamped to [0, duration]; an unknown
                                // duration (-1 on a live stream) sets no upper bound. For example,
                                // 5 s with a left press goes to 0.
                                setOnKeyListener { v, keyCode, event ->
                                    isControlsVisible = true
                                    // Only key-down events act. Key-up events and unlisted keys
                                    // return false and pass on.
                                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                        val vv = v as VideoView
                                        when (keyCode) {
                                            android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                                                // Enter and D-pad center toggle between pause and
                                                // play.
                                                if (vv.isPlaying) {
                                                    vv.pause()
                                                } else {
                                                    vv.start()
                                                }
                                                true
                                            }
                                            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                                                // Positions are in milliseconds as Int, and 10000 is
                                                // the 10 s step.
                                                val newPos = (vv.currentPosition - 10000).coerceAtLeast(0)
                                                vv.seekTo(newPos)
                                                true
                                            }
                                            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                                // At 95 s of a 100 s video, a right press gives 105
                                                // s, which is clamped to 100 s; with a duration of
                                                // -1, it seeks to 105 s unbounded.
                                                val newPos = (vv.currentPosition + 10000).let { if (vv.duration > 0) it.coerceAtMost(vv.duration) else it }
                                                vv.seekTo(newPos)
                                                true
                                            }
                                            else -> false
                                        }
                                    } else {
                                        false
                                    }
                                }

                                // Runs once preparation finishes, and again after each retry on
                                // the new view.
                                setOnPreparedListener { mp ->
                                    isVideoLoading = false
                                    mp.isLooping = false
                                    // A live stream's duration of -1 becomes 1000, which the sync
                                    // effect treats as unknown and does not save. A 90-minute file
                                    // gives 5400000.
                                    totalDurationMs = mp.duration.toLong().coerceAtLeast(1000L)

                                    // Seek to saved position if needed
                                    if (effectiveStartPos > 0) {
                                        // The start position is narrowed to Int, the millisecond
                                        // type seekTo takes. A retry seeks to the same starting
                                        // point, not to the last sampled position.
                                        seekTo(effectiveStartPos.toInt())
                                    }
                                    // Playback starts whether or not a seek was made.
                                    start()
                                }

                                // Returning true marks the error as handled, so VideoView shows no
                                // dialog of its own and no completion callback follows.
                                setOnErrorListener { _, _, _ ->
                                    isVideoLoading = false
                                    hasVideoError = true
                                    true
                                }
                            }
                        },
                        update = { videoView ->
                            // The tick is read first, whether or not the video plays, so that every
                            // tick runs this block again.
                            if (positionSampleTick >= 0 && videoView.isPlaying) {
                                // The position is sampled on each tick and recomposition while
                                // playing. Each new value triggers the progress sync effect.
                                currentPositionMs = videoView.currentPosition.toLong()
                                // Duration is refreshed with the same 1000 ms floor as on prepare.
                                // Sampling every 5 s, a position of 65000 with a duration of
                                // 5400000 passes both floors and triggers a sync.
                                totalDurationMs = videoView.duration.toLong().coerceAtLeast(1000L)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .testTag("native_video_player")
                    )
                }

                // The spinner stays over the video until the prepared or error listener clears it.
                if (isVideoLoading) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = brandSilver)
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "جاري الاتصال بقناة البث المباشر...",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                // The native error screen is opaque. Its only action is a retry that remounts the
                // VideoView; there is no server choice here.
                if (hasVideoError) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Tv,
                            contentDescription = "Error",
                            modifier = Modifier.size(64.dp),
                            tint = Color.Gray
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "عذراً، الرابط المباشر غير متاح حالياً. يرجى تبديل سيرفر البث أو المحاولة لاحقاً.",
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // The flags are reset before the trigger is bumped, so the spinner shows
                        // while the new view prepares.
                        Button(
                            onClick = {
                                hasVideoError = false
                                isVideoLoading = true
                                videoReloadTrigger += 1
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = brandSilver,
                                contentColor = Color.Black
                            ),
                            content = {
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = "Refresh",
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.Black
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("إعادة محاولة")
                            }
                        )
                    }
                }
            }
        }

        // --- Top Controls Overlay ---
        androidx.compose.animation.AnimatedVisibility(
            visible = isControlsVisible,
            modifier = Modifier
                .align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it }
        ) {
            // The bar fades in and slides down from above by its own height. The gradient darkens
            // the top edge so the white title and back button stay readable over bright video.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.8f),
                                Color.Black.copy(alpha = 0.0f)
                            )
                        )
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back Button
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .testTag("player_back_button"),
                    content = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
                    }
                )

                Spacer(modifier = Modifier.width(16.dp))

                // Movie Title
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
