/*
 * Renders one row of the chat-history list from the JSONObject at the given index of items, and
 * highlights it with secondaryContainer when its "id" matches the id of state.chat. Tapping the
 * row opens that chat through HistoryPanelOpenChat. The ellipsis button opens a per-row dropdown
 * filled by HistoryPanelMenuContent, which is given export and the shared nameState, renameState
 * and removeState. The row tap and the menu button are both disabled while state.active is true.
 */
package com.solmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class HistoryPanelItem(
    private val items: List<Any?>,
    private val state: ChatState,
    private val onClose: () -> Unit,
    private val export: (String) -> Unit,
    private val nameState: MutableState<String>,
    private val renameState: MutableState<JSONObject?>,
    private val removeState: MutableState<JSONObject?>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The unchecked cast throws ClassCastException if the entry is not a JSONObject, and index
        // must lie within items.
        val chat = items[index] as JSONObject
        // Each row remembers its own open or closed menu flag, so opening one row's menu leaves
        // the others closed.
        val menu = remember { mutableStateOf(false) }
        val id = string(chat, "id")
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (id == state.chat?.let { string(it, "id") }) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        ) {
            // The tap handler is remembered with state, id and onClose as keys, so it is rebuilt
            // only when one of those changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !state.active, onClick = remember(state, id, onClose) { HistoryPanelOpenChat(state, id, onClose) })
                    .padding(start = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val title = string(chat, "title")
                // The default title is translated; blank titles fall back to it as well
                Text((if (title == "新对话") tr("新对话") else title).ifBlank { tr("新对话") }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(contentAlignment = Alignment.TopStart) {
                    // These handlers are remembered without keys because they capture only menu,
                    // which stays the same object for this row.
                    SmallAction(R.drawable.ic_ellipsis, tr("会话选项"), enabled = !state.active, onClick = remember { HistoryPanelOpenMenu(menu) })
                    DropdownMenu(expanded = HistoryPanelMenuExpanded(menu), onDismissRequest = remember { HistoryPanelCloseMenu(menu) }) {
                        HistoryPanelMenuContent(chat, state, id, export, nameState, renameState, menu, removeState)
                    }
                }
            }
        }
    }
}
