/*
 * Renders an in-memory chat with an AI assistant and enforces a daily request quota, plus one
 * extra social-accounts question once that quota is spent. AiScreen holds every piece of state
 * (input text, thinking flag, remaining count, social-extra flag, message list) and hands it all
 * to handleSend. handleSend checks the quota, appends the user message and updates counts through
 * AiLimitManager. It then launches a coroutine that calls Repository.askGemini and appends the
 * reply. ChatBubble and ThinkingBubble draw the list rows, and getCurrentTime stamps every
 * message. The history lives only in remembered state, so it is gone once the screen leaves
 * composition.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChatMessage
import com.example.data.MessageSender
import com.example.data.Repository
import com.example.ui.theme.brandRed
import com.example.ui.theme.brandSilver
import com.example.ui.theme.darkBackground
import com.example.ui.theme.darkSurface
import com.example.ui.theme.darkSurfaceVariant
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AiScreen(modifier: Modifier = Modifier) {
    // The context is passed to every AiLimitManager call, both here and inside handleSend.
    val context = LocalContext.current
    // The scope is tied to this composition, so a pending assistant request is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Cleared by handleSend as soon as a message is accepted, but left untouched when a send is
    // rejected.
    val inputQuery = remember { mutableStateOf("") }
    // True from the moment a message is accepted until its reply is appended. While true, the send
    // button is disabled, the chips are hidden, the thinking row is shown and handleSend returns
    // early.
    val isThinking = remember { mutableStateOf(false) }

    // Remaining daily requests and social extra flag, read from the limit manager
    val remainingRequests = remember { mutableStateOf(AiLimitManager.getRemainingRequests(context)) }
    // Both quota values are read once, when the screen first composes. After that, only handleSend
    // changes them, so the display follows what handleSend writes back.
    val isSocialExtraUsed = remember { mutableStateOf(AiLimitManager.isSocialExtraUsed(context)) }

    // Chat messages stored in memory state, prepopulated with a welcome message
    val chatHistory = remember {
        // The welcome entry uses the fixed id "welcome", while later messages get random UUIDs.
        // The list is never empty, so the scroll effect always has a target.
        mutableStateListOf(
            ChatMessage(
                id = "welcome",
                sender = MessageSender.AI,
                text = "مرحباً بك في HAYYA AI! 🎬🍿\nأنا مرشدك السينمائي الذكي. اسألني عن ترشيحات لأقوى الأفلام والمسلسلات، قصص الأعمال السينمائية، أو أفضل أفلام السهرة وتوصيات حصرية تناسب ذوقك! كيف يمكنني مساعدتك اليوم؟ ✨",
                timestamp = getCurrentTime()
            )
        )
    }

    // Shared by the LazyColumn and the auto-scroll effect so the effect can move the visible list.
    val lazyListState = rememberLazyListState()

    // Auto scroll to bottom
    LaunchedEffect(chatHistory.size) {
        // The effect is keyed on size, so it runs once per added message. Its target is the last
        // chat message, not the thinking row appended after it.
        if (chatHistory.isNotEmpty()) {
            lazyListState.animateScrollToItem(chatHistory.size - 1)
        }
    }

    // The first suggestion contains the social keywords that handleSend checks for, so tapping it
    // never uses a daily request. The same string is reused as the only chip once the quota is
    // exhausted.
    val predefinedSuggestions = listOf(
        "تابعنا على حساباتنا الرسمية 📲",
        "رشح لي فيلم سهرة أكشن وتشويق 🎬",
        "رشح لي أفضل مسلسل دراما أو غموض 🍿",
        "لماذا يعتبر تطبيق HAYYA TV الأفضل؟ 🔥"
    )

    // The chat list takes all leftover height through weight(1f), which pushes the status row, the
    // chips and the input area to the bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- Chat History List ---
        LazyColumn(
            state = lazyListState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each row reads the live list by index, so a message added by the coroutine appears
            // on the next recomposition.
            items(chatHistory.size) { index ->
                ChatBubble(message = chatHistory[index])
            }

            // Thinking indicator bubble
            if (isThinking.value) {
                // The thinking row is an extra trailing item, so the list index of each message is
                // unaffected.
                item {
                    ThinkingBubble()
                }
            }
        }

        // --- Input Controls Area ---
        // Remaining requests indicator
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is green while at least one request remains, and brandRed at zero or
                // below.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (remainingRequests.value > 0) Color.Green else brandRed)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = if (remainingRequests.value > 0) "المساعد متاح للخدمة" else "تم الوصول للحد الأقصى اليومي",
                    color = textMuted,
                    fontSize = 11.sp
                )
            }

            // Shows the remembered count against AiLimitManager.MAX_DAILY_REQUESTS, for example "3
            // / 5" if three of five remain.
            Text(
                text = "المحاولات المتبقية اليوم: ${remainingRequests.value} / ${AiLimitManager.MAX_DAILY_REQUESTS}",
                color = if (remainingRequests.value > 0) brandSilver else brandRed,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Suggestion chips in a horizontally scrolling row
        if (!isThinking.value) {
            // With requests left, all four suggestions show. At zero, only the social chip shows,
            // and only until the extra question is used. Example: remaining 0 and extra unused
            // gives one chip; after that chip is sent, isSocialExtraUsed becomes true and the row
            // is empty.
            val chipsToShow = if (remainingRequests.value > 0) {
                predefinedSuggestions
            } else {
                // If count limit is reached, show only the social chip if the extra question is not consumed
                if (!isSocialExtraUsed.value) {
                    listOf("تابعنا على حساباتنا الرسمية 📲")
                } else {
                    emptyList()
                }
            }

            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(chipsToShow.size) { index ->
                    val chipText = chipsToShow[index]
                    // Chips send their own text directly and bypass the input field, so they work
                    // even when the input row is replaced by the warning card.
                    AssistChip(
                        onClick = {
                            handleSend(
                                context = context,
                                chatHistory = chatHistory,
                                scope = scope,
                                isThinking = isThinking,
                                remainingRequests = remainingRequests,
                                isSocialExtraUsed = isSocialExtraUsed,
                                inputQuery = inputQuery,
                                text = chipText
                            )
                        },
                        label = { Text(chipText) }
                    )
                }
            }
        }

        // Input Field row or limit reached warning
        if (remainingRequests.value <= 0) {
            // Limit reached warning box
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = darkSurface)
            ) {
                // Shown instead of the input row whenever remainingRequests is zero or below, so
                // at that point the social chip is the only way to send.
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "يمكنك البحث في HAYYA AI مرة أخرى من 6 مساءً بتوقيت القاهرة",
                        color = brandRed,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "وتستطيع زيارة حساباتنا عبر منصات التواصل",
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(darkSurface)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Holds up to three visible lines; the text is kept raw here and trimmed only when
                // checked or sent.
                OutlinedTextField(
                    value = inputQuery.value,
                    onValueChange = { inputQuery.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ai_chat_input"),
                    placeholder = { Text("اكتب سؤالك هنا...", color = textMuted, fontSize = 13.sp) },
                    maxLines = 3,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = darkBackground,
                        unfocusedContainerColor = darkBackground,
                        focusedBorderColor = brandRed,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))

                // Whitespace-only input leaves the button disabled, which matches the empty-query
                // check in handleSend.
                val enableSend = inputQuery.value.trim().isNotEmpty() && !isThinking.value
                // Sends the raw field value; handleSend trims it only for the empty check and
                // stores the untrimmed text in the message.
                IconButton(
                    onClick = {
                        handleSend(
                            context = context,
                            chatHistory = chatHistory,
                            scope = scope,
                            isThinking = isThinking,
                            remainingRequests = remainingRequests,
                            isSocialExtraUsed = isSocialExtraUsed,
                            inputQuery = inputQuery,
                            text = inputQuery.value
                        )
                    },
                    enabled = enableSend,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .testTag("ai_chat_send_button"),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = brandRed,
                        disabledContainerColor = darkSurfaceVariant
                    )
                ) {
                    Icon(
                        Icons.Default.Send,
                        contentDescription = "Send",
                        tint = if (enableSend) Color.White else Color.Gray,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
    }
}

/**
 * Sends the prompt and fetches the reply in a coroutine
 */
private fun handleSend(
    context: Context,
    chatHistory: SnapshotStateList<ChatMessage>,
    scope: CoroutineScope,
    isThinking: MutableState<Boolean>,
    remainingRequests: MutableState<Int>,
    isSocialExtraUsed: MutableState<Boolean>,
    inputQuery: MutableState<String>,
    text: String
) {
    // Trimming is used only to reject blank input; the message and the request still carry the
    // original text.
    val query = text.trim()
    // Rejects a blank query or a second send while a reply is pending. Chips and the button both
    // route through here, so this is the single guard against overlapping requests.
    if (query.isEmpty() || isThinking.value) return

    // 1. Daily request limit; questions about social accounts are handled separately
    val isSocialQuery = text.contains("تابعنا") || text.contains("حسابات") || text.contains("تواصل") || 
                        text.contains("روابط") || text.contains("رابط") || text.contains("سوشيال") || text.contains("مواقع")
                        
    // A query counts as social if it contains any of the listed keywords. With requests left, a
    // social query goes through without touching any count. At zero, it is allowed once, and the
    // extra flag is stored through AiLimitManager as well as in state.
    if (isSocialQuery) {
        // Once the limit is reached, one extra social question is allowed
        if (remainingRequests.value <= 0) {
            // A second social question after the quota is spent returns silently, leaving the
            // typed text in place.
            if (isSocialExtraUsed.value) {
                // Extra question already used
                return
            } else {
                // Set extra used flag
                AiLimitManager.setSocialExtraUsed(context, true)
                // Updating state as well as storage hides the social chip on the next
                // recomposition.
                isSocialExtraUsed.value = true
            }
        }
    } else {
        // Other questions need a remaining request
        val current = AiLimitManager.getRemainingRequests(context)
        // This check reads the stored count rather than the remembered one. If the stored count is
        // zero, the state is forced to 0 so the warning card replaces the input.
        if (current <= 0) {
            remainingRequests.value = 0
            return
        }
    }

    // 2. Add user message to chat history
    val userMsg = ChatMessage(
        id = UUID.randomUUID().toString(),
        sender = MessageSender.USER,
        text = text,
        timestamp = getCurrentTime()
    )
    // The user message is appended before the request, so the history snapshot sent below already
    // includes it.
    chatHistory.add(userMsg)
    inputQuery.value = ""
    // Set before the coroutine starts, so any tap arriving before the reply is rejected by the
    // early return.
    isThinking.value = true

    // 3. Increment request count if not a social query
    if (!isSocialQuery) {
        // The count is read back from AiLimitManager instead of being decremented locally, which
        // keeps the display in line with what was stored.
        AiLimitManager.incrementRequestCount(context)
        remainingRequests.value = AiLimitManager.getRemainingRequests(context)
    }

    // 4. Ask the assistant in a coroutine
    scope.launch {
        // The history is copied with toList before the call, and the query text is also passed on
        // its own.
        val responseText = Repository.askGemini(chatHistory.toList(), text)
        
        // Add AI response message bubble
        val aiMsg = ChatMessage(
            id = UUID.randomUUID().toString(),
            sender = MessageSender.AI,
            text = responseText,
            timestamp = getCurrentTime()
        )
        // Appending the reply changes the list size, which triggers the auto-scroll effect.
        chatHistory.add(aiMsg)
        // Cleared only after the reply is appended, which re-enables sending and brings back the
        // chips.
        isThinking.value = false
    }
}

/**
 * Chat bubble aligned by sender
 */
@Composable
fun ChatBubble(message: ChatMessage) {
    val isUser = message.sender == MessageSender.USER
    // End and Start follow the layout direction, so in a right-to-left locale the user's bubbles
    // sit on the left.
    val alignment = if (isUser) Alignment.End else Alignment.Start
    val bgColor = if (isUser) brandRed.copy(alpha = 0.15f) else darkSurface
    val textColor = if (isUser) Color.White else textPrimary

    // The 2.dp corner is the bottom corner on the sender's side: bottomEnd for the user and
    // bottomStart for the assistant.
    val shape = if (isUser) {
        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 2.dp, bottomStart = 16.dp)
    } else {
        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 2.dp)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = alignment
    ) {
        // Bubbles are capped at 290.dp wide, so long replies wrap instead of spanning the screen.
        Box(
            modifier = Modifier
                .widthIn(max = 290.dp)
                .clip(shape)
                .background(bgColor)
                .padding(12.dp)
        ) {
            Text(
                text = message.text,
                color = textColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Start,
                lineHeight = 19.sp
            )
        }
        Spacer(modifier = Modifier.height(2.dp))
        // The timestamp sits under the bubble and follows the same alignment, because both share
        // this Column.
        Text(
            text = message.timestamp,
            color = textMuted,
            fontSize = 9.sp,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
    }
}

/**
 * Indicator shown while waiting for the assistant's reply
 */
@Composable
fun ThinkingBubble() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Uses the same shape and colour as an assistant bubble, so the indicator reads as a
        // pending reply.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 2.dp))
                .background(darkSurface)
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    Icons.Default.SmartToy,
                    contentDescription = "Thinking",
                    tint = brandRed,
                    modifier = Modifier.size(16.dp)
                )
                Text(
                    text = "جاري البحث والتحليل السينمائي... 🎬✨",
                    color = brandRed,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Returns the current local time as 24-hour hours and minutes, for example "21:05". A new
 * formatter is built on each call, so no instance is shared.
 */
private fun getCurrentTime(): String {
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    return sdf.format(Date())
}
