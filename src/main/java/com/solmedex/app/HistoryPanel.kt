/*
 * Builds the side drawer that lists the user's chats, grouped by how recently each was updated,
 * with search, paging, pinning, rename, export and delete. HistoryPanel reads the list, the search
 * text and the flags from ChatState and hands every change back to it: history, newChat, select,
 * changeChat and deleteChat. A debounced effect reloads the list whenever the query or token
 * changes. dateGroup sorts each chat into one of five labelled buckets, and the panel shows the
 * buckets in a fixed order. Rename and delete each open a confirmation dialog, driven by a target
 * that is null while no dialog is shown.
 */
package com.solmedex.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Picks the bucket label for one chat. A pinned chat always goes to the pinned bucket, whatever
 * its date. Otherwise updated_at is read as an offset timestamp and turned into a local date in
 * the device zone. A missing or unparsable value becomes null and lands in the oldest bucket.
 */
private fun dateGroup(item: JSONObject): String {
    if (item.optBoolean("pinned")) return tr("置顶")
    // runCatching turns a parse failure into null, so a bad timestamp never throws out of
    // grouping.
    val updated = runCatching {
        OffsetDateTime.parse(string(item, "updated_at")).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    }.getOrNull()
    val today = LocalDate.now()
    return when {
        updated == today -> tr("今天")
        updated == today.minusDays(1) -> tr("昨天")
        // Today and yesterday are matched first, so this bucket holds dates two to six days back.
        // For example, if today is the 10th, the 4th is after the 3rd and lands here, while the
        // 3rd falls through to the oldest bucket.
        updated != null && updated.isAfter(today.minusDays(7)) -> tr("近七天")
        else -> tr("更早")
    }
}

/**
 * A full-width text button showing an icon and a label, used for the drawer's navigation entries.
 */
@Composable
fun ToolRow(icon: Int, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick, Modifier.fillMaxWidth(), enabled = enabled, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            Glyph(icon)
            Text(label, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HistoryPanel(
    state: ChatState,
    onClose: () -> Unit,
    onPage: (String) -> Unit,
    export: (String) -> Unit
) {
    // The chat whose rename or delete dialog is open. While it is null, that dialog is not shown.
    var renameTarget by remember { mutableStateOf<JSONObject?>(null) }
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the draft title while the rename dialog is open. It is seeded from the chat's current
    // title each time the dialog opens.
    var renameText by remember { mutableStateOf("") }

    // The effect restarts whenever the query or token changes, which cancels the pending delay. As
    // a result, only a query left unchanged for 250 ms reaches history, and nothing loads while
    // the token is blank.
    LaunchedEffect(state.searchQuery, state.token) {
        delay(250)
        if (state.token.isNotBlank()) state.history(state.searchQuery)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().height(62.dp).padding(horizontal = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Mark(Modifier.size(32.dp))
            Spacer(Modifier.width(9.dp))
            Text("solmeDex", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            ActionIcon(R.drawable.ic_panel_left, tr("关闭侧边栏"), onClick = onClose)
        }
        // Starting a new chat is blocked while a reply is in progress or a load is running. The
        // drawer closes after the new chat is made.
        FilledTonalButton({ state.newChat(); onClose() }, modifier = Modifier.fillMaxWidth(), enabled = !state.active && !state.loading, shape = RoundedCornerShape(14.dp)) {
            Glyph(R.drawable.ic_square_pen); Spacer(Modifier.width(8.dp)); Text(tr("新建对话"))
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp)) {
            item(key = "drawer-tools") {
            Column {
            ToolRow(R.drawable.ic_settings, tr("个性化")) { onPage("personal") }
            ToolRow(R.drawable.ic_messages_square, tr("售后工单")) { onPage("support") }
            ToolRow(R.drawable.ic_circle_help, tr("QA 帮助中心")) { onPage("qa") }
            }
            }
            // The search field is a sticky header, so it stays visible while the chat rows scroll
            // beneath it.
            stickyHeader(key = "history-search") {
                Surface(color = MaterialTheme.colorScheme.surface) {
                    OutlinedTextField(
                        state.searchQuery,
                        { state.searchQuery = it.take(300) },
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        singleLine = true,
                        placeholder = { Text(tr("搜索对话")) },
                        leadingIcon = { Glyph(R.drawable.ic_search) },
                        shape = RoundedCornerShape(14.dp),
                    )
                }
            }
            // The empty message depends on the query: one text for no history at all, another for
            // a search with no matches.
            if (state.chats.isEmpty()) item { Text(if (state.searchQuery.isBlank()) tr("暂无聊天记录") else tr("没有匹配的会话"), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium) }
            // groupBy keys are the exact strings dateGroup returns. The order list below must call
            // tr with the same source texts, or a group will never be rendered.
            val groups = state.chats.groupBy(::dateGroup)
            for (group in listOf(tr("置顶"), tr("今天"), tr("昨天"), tr("近七天"), tr("更早"))) {
                val rows = groups[group].orEmpty()
                if (rows.isNotEmpty()) item(key = group) { Text(group, Modifier.padding(start = 12.dp, top = 14.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
                // Row keys are chat ids. LazyColumn requires keys to be unique across the whole
                // list, including the fixed keys and the group labels used above.
                items(rows, key = { string(it, "id") }) { item ->
                    val active = state.chat?.string("id") == string(item, "id")
                    // A tap opens the chat through select and then closes the drawer. The row
                    // whose id matches the open chat gets the highlighted background.
                    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp).clip(RoundedCornerShape(14.dp)).background(if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent).combinedClickable(onLongClick = {}) { state.select(string(item, "id")); onClose() }.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            Glyph(R.drawable.ic_messages_square, if (active) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(11.dp))
                            Column(Modifier.weight(1f)) {
                                Text(string(item, "title"), maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (active) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
                                if (item.optBoolean("pinned")) Text(tr("已置顶"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            if (active) Glyph(R.drawable.ic_check, MaterialTheme.colorScheme.primary, Modifier.size(15.dp))
                            // This sends the inverse of the pinned flag currently shown. The row
                            // changes group only once state.chats reflects the update.
                            IconButton({ state.changeChat(string(item, "id"), obj("pinned" to !item.optBoolean("pinned"))) }) { Glyph(if (item.optBoolean("pinned")) R.drawable.ic_pin_off else R.drawable.ic_pin, null, Modifier.size(16.dp)) }
                            Box {
                                // This remembered flag lives inside each keyed row, so every chat
                                // has its own menu open state.
                                var menu by remember { mutableStateOf(false) }
                                IconButton({ menu = true }) { Glyph(R.drawable.ic_ellipsis, null, Modifier.size(16.dp)) }
                                DropdownMenu(menu, { menu = false }) {
                                    // The draft is set before the target, so the dialog opens
                                    // already holding the current title.
                                    DropdownMenuItem({ Text(tr("重命名")) }, onClick = { menu = false; renameText = string(item, "title"); renameTarget = item }, leadingIcon = { Glyph(R.drawable.ic_pencil) })
                                    DropdownMenuItem({ Text(tr("导出 Markdown")) }, onClick = { menu = false; export(string(item, "id")) }, leadingIcon = { Glyph(R.drawable.ic_download) })
                                    DropdownMenuItem({ Text(tr("删除")) }, onClick = { menu = false; deleteTarget = item }, leadingIcon = { Glyph(R.drawable.ic_trash_2) })
                                }
                            }
                        }
                    }
            }
            // This entry appears only while the server reports more pages. append asks history to
            // add the next page, and the button stays disabled during paging to avoid duplicate
            // requests.
            if (state.moreHistory) item(key = "next-page") {
                TextButton({ state.history(append = true) }, Modifier.fillMaxWidth(), enabled = !state.paging) {
                    Text(if (state.paging) tr("正在加载…") else tr("加载更多会话"))
                }
            }
        }
        // The divider and account entry sit outside the LazyColumn, so they stay fixed at the
        // bottom of the drawer.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        ToolRow(R.drawable.ic_user_round, tr("个人中心")) { onPage("account") }
        Spacer(Modifier.height(4.dp))
    }

    // Save sends the trimmed title and is disabled while the draft is blank. The text field caps
    // the draft at 120 characters, and dismissing the dialog discards it.
    renameTarget?.let { item ->
        AlertDialog({ renameTarget = null }, confirmButton = { TextButton({ state.changeChat(string(item, "id"), obj("title" to renameText.trim())); renameTarget = null }, enabled = renameText.isNotBlank()) { Text(tr("保存")) } }, dismissButton = { TextButton({ renameTarget = null }) { Text(tr("取消")) } }, title = { Text(tr("重命名对话")) }, text = { OutlinedTextField(renameText, { renameText = it.take(120) }, label = { Text(tr("标题")) }, singleLine = true) })
    }
    // The confirm button deletes the chat by id and closes the dialog. The message names the chat
    // by its title at the moment the dialog opened.
    deleteTarget?.let { item ->
        AlertDialog({ deleteTarget = null }, confirmButton = { TextButton({ state.deleteChat(string(item, "id")); deleteTarget = null }) { Text(tr("删除")) } }, dismissButton = { TextButton({ deleteTarget = null }) { Text(tr("取消")) } }, title = { Text(tr("删除对话")) }, text = { Text("「${string(item, "title")}${tr("」及其聊天记录将被删除。")}") })
    }
}
