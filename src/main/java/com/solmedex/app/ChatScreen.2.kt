package com.solmedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The Timeline composable draws the chat messages in a lazy list, keeps the list scrolled to the
// newest content while following, and shows the pending assistant reply and retry actions.
@Composable
private fun Timeline(state: ChatState, media: MediaActions, dark: Boolean, canvas: (String) -> Unit) {
    val list = rememberLazyListState()
    val chat = state.chat
    val chatId = chat?.string("id")
    val following = remember(chatId) { mutableStateOf(true) }
    val visibleMessages =
        if (!state.active || state.target.isEmpty()) state.messages
        else {
            // While a reply is live, the target message and everything after it are hidden. The
            // live items stand in for them.
            val index = state.messages.indexOfFirst { it.string("id") == state.target }
            if (index >= 0) state.messages.take(index) else state.messages
        }
    val showLiveUser = state.active && state.pendingUser != null
    val showLiveAssistant = state.active
    // This count must match the items emitted below, so that index itemCount - 1 is the last row.
    val itemCount = visibleMessages.size + (if (showLiveUser) 1 else 0) + (if (showLiveAssistant) 1 else 0)

    LaunchedEffect(list) {
        // A drag turns following off unless it ends at the bottom. Reaching the bottom while idle
        // turns following back on.
        snapshotFlow { list.isScrollInProgress to list.canScrollForward }.collect { (interacting, rawFollowing) ->
            if (interacting) following.value = rawFollowing == false
            else if (rawFollowing == false) following.value = true
        }
    }

    // Text lengths are bucketed so the auto-scroll reruns only every 36 characters of reply or 48
    // of reasoning. For example, reply lengths 70 and 71 both give key 1, and 72 gives 2.
    LaunchedEffect(chatId, itemCount, state.liveText.length / 36, state.liveReason.length / 48) {
        if (following.value && itemCount > 0) {
            val last = itemCount - 1
            val measured = list.layoutInfo.visibleItemsInfo.lastOrNull { it.index == last }
            // Using the measured height as the offset brings the last item's bottom into view. An
            // item not yet laid out gets offset 0 and is top-aligned.
            list.scrollToItem(last, measured?.size ?: 0)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = list,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 15.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        // Blank ids fall back to index keys so every key stays unique.
        itemsIndexed(visibleMessages, key = { index, message -> message.string("id").ifBlank { "m-$index" } }) { _, message ->
            MessageBlock(state, message, media, dark, canvas, true)
        }
        state.pendingUser?.takeIf { state.active }?.let {
            item(key = "pending-user") { MessageBlock(state, it, media, dark, canvas, true) }
        }
        if (state.active) {
            item(key = "pending-assistant") {
                MessageBlock(state, obj(
                    "role" to "assistant",
                    "content" to state.liveText,
                    "reasoning_summary" to state.liveReason,
                    "sources" to org.json.JSONArray(state.liveSources),
                    "attachments" to org.json.JSONArray(state.liveMedia)
                ), media, dark, canvas, true)
                if (state.retries) {
                    Text(
                        state.retryMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = state::onRetry) { Text("重试") }
                        TextButton(onClick = state::onStop) { Text("停止") }
                    }
                }
            }
        }
    }
}
