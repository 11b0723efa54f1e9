/*
 * Supplies the row callbacks of HistoryPanelItem as small function objects over shared state, and
 * draws its dropdown menu, where each entry first closes the menu and then acts.
 */
package com.solmedex.app

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// The callbacks and menu of HistoryPanelItem's row.
internal class HistoryPanelOpenChat(private val state: ChatState, private val id: String, private val onClose: () -> Unit) : () -> Unit {
    /**
     * Selects the chat first, then closes the panel.
     */
    override fun invoke() { state.select(id); onClose() }
}

internal class HistoryPanelOpenMenu(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}

internal class HistoryPanelCloseMenu(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}

/**
 * Reads the flag that the open and close callbacks write.
 */
internal fun HistoryPanelMenuExpanded(menu: MutableState<Boolean>) = menu.value

@Composable
internal fun HistoryPanelMenuContent(
    chat: JSONObject,
    state: ChatState,
    id: String,
    export: (String) -> Unit,
    nameState: MutableState<String>,
    renameState: MutableState<JSONObject?>,
    menu: MutableState<Boolean>,
    removeState: MutableState<JSONObject?>,
) {
    val pinned = chat.optBoolean("pinned")
    // Pinning sends the opposite of the current pinned flag through changeChat.
    DropdownMenuItem({ Text(if (pinned) tr("取消置顶") else tr("置顶")) }, onClick = { menu.value = false; state.changeChat(id, obj("pinned" to !pinned)) })
    // The title is copied into nameState before renameState is set, so the rename target arrives
    // with its name already filled in.
    DropdownMenuItem({ Text(tr("重命名")) }, onClick = { menu.value = false; nameState.value = string(chat, "title"); renameState.value = chat })
    DropdownMenuItem({ Text(tr("导出 Markdown")) }, onClick = { menu.value = false; export(id) })
    // Deleting only stores the chat in removeState; nothing is removed here.
    DropdownMenuItem({ Text(tr("删除")) }, onClick = { menu.value = false; removeState.value = chat })
}
