package com.solmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The top-level chat screen: the header with the conversation and model controls,
// the body (loading, welcome or timeline), the composer, and the model chooser and
// text dialog it can show.
@Composable
fun ChatScreen(
    state: ChatState,
    actions: MediaActions,
    dark: Boolean,
    openDrawer: () -> Unit,
) {
    var showModelPicker by remember { mutableStateOf(false) }
    // Null means no text dialog; the timeline sets it, and dismissing clears it.
    var dialogText by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionIcon(R.drawable.ic_panel_left, tr("聊天记录")) { openDrawer() }
            // Tapping the title opens the model chooser, except while a reply is active.
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = !state.active) {
                        // The model list is loaded on demand if empty, and the picker opens at
                        // once anyway, so it must cope with an empty or still-loading list.
                        if (state.models.isEmpty()) state.bootstrap()
                        showModelPicker = true
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (state.temporary) tr("临时对话") else "solmeDex",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.width(4.dp))
                    Glyph(R.drawable.ic_chevron_down, modifier = Modifier.size(16.dp))
                }
                // A blank model shows a prompt instead of an empty line.
                Text(
                    state.model.ifBlank { tr("选择模型") },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Toggling starts a fresh chat with the new temporary flag; like the new-chat icon, it
            // is disabled while a reply is active or loading.
            IconToggleButton(
                checked = state.temporary,
                onCheckedChange = { state.newChat(it) },
                enabled = !state.active && !state.loading,
            ) {
                Glyph(
                    R.drawable.ic_message_circle_dashed,
                    if (state.temporary) tr("离开临时对话") else tr("临时对话"),
                )
            }
            ActionIcon(R.drawable.ic_square_pen, tr("开始新对话"), !state.active && !state.loading) { state.newChat() }
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Order matters: loading wins, and the welcome view needs both no active reply and no
            // messages, so an active reply with no messages yet still shows the timeline.
            when {
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp))
                !state.active && state.messages.isEmpty() -> Welcome(state, actions, Modifier.align(Alignment.Center))
                else -> Timeline(state, actions, dark) { dialogText = it }
            }
        }

        Composer(state, actions)
    }
    // Both dialogs come after the Column so they draw over the whole screen.
    if (showModelPicker) ModelChooser(state) { showModelPicker = false }
    dialogText?.let { CanvasDialog(it) { dialogText = null } }
}
