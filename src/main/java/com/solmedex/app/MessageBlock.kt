/*
 * Renders one chat message held as a JSONObject, drawing the header, reasoning panel, quote, body,
 * attachments, status, billing, sources and an action row from top to bottom. The role field sets
 * the alignment and decides which parts and actions appear. MessageBlock reads only fields of the
 * row and sends user actions to ChatState (changeChat, edit, send, action, quote, notify), to
 * MediaActions (save, speaking) and to the canvas callback. It delegates to the private
 * ReasoningPanel and Sources helpers. While a message is pending, its body refreshes on a 160 ms
 * timer and the status line and action row stay hidden.
 */
package com.solmedex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

/**
 * `pending` marks the message that is still being generated: it lets state.model stand in for a
 * missing model name, throttles body updates, shows a spinner while nothing has arrived, and
 * suppresses the status line and the whole action row.
 */
@Composable
fun MessageBlock(
    state: ChatState,
    row: JSONObject,
    media: MediaActions,
    dark: Boolean,
    canvas: (String) -> Unit,
    pending: Boolean = false
) {
    val context = LocalContext.current
    // Any role other than exactly "user" is drawn as an assistant message, left-aligned and with
    // the header row.
    val user = row.string("role") == "user"
    val body = row.string("content")
    val id = row.string("id")
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        if (!user) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(Modifier.size(23.dp))
                Spacer(Modifier.width(8.dp))
                Text("solmeDex", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                // The row's own model wins, and state.model is used only while pending, so a
                // finished message without a model shows no label instead of whatever model is
                // selected now.
                val model = row.string("model").ifEmpty { if (pending) state.model else "" }
                if (model.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        model,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        val reasoning = row.string("reasoning_summary")
        val reasoningMs = row.optLong("thinking_ms")
        // The panel appears when either a summary or a positive duration exists; with a duration
        // only, the header shows the time but expanding reveals nothing, because ReasoningPanel
        // requires non-blank text.
        if (reasoning.isNotEmpty() || reasoningMs > 0) ReasoningPanel(reasoning, reasoningMs)
        val quote = row.string("quote")
        if (quote.isNotEmpty()) {
            Text(
                tr("引用 · {0}", quote),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(.88f).padding(vertical = 3.dp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (body.isNotEmpty()) {
            if (user) {
                Surface(
                    shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 4.dp, bottomStart = 18.dp),
                    color = bubbleColor(dark)
                ) {
                    SelectionContainer {
                        Text(
                            body,
                            style = MaterialTheme.typography.bodyLarge.copy(fontSize = (LocalAppearance.current?.size ?: 16).sp),
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                        )
                    }
                }
            } else if (pending) {
                // rememberUpdatedState lets the loop below read the newest body without
                // restarting; `visible` copies it every 160 ms, so chunks arriving every 20 ms are
                // batched about eight per redraw of RichMessage.
                val latest by rememberUpdatedState(body)
                // Keyed by id, so a different message resets `visible` to its current body and
                // restarts the loop; the loop is cancelled once this branch leaves composition,
                // e.g. when pending turns false.
                var visible by remember(id) { mutableStateOf(body) }
                LaunchedEffect(id) {
                    while (true) {
                        delay(160)
                        visible = latest
                    }
                }
                RichMessage(visible, dark, Modifier.fillMaxWidth())
            } else {
                RichMessage(body, dark, Modifier.fillMaxWidth())
            }
        } else if (pending && !user && items(row, "attachments").isEmpty()) {
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (state.retries) tr("连接中断") else tr("正在生成"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        for (file in items(row, "attachments")) {
            val attachmentId = file.string("id")
            // The fallback name is also what media.save receives as the file name.
            val name = file.string("name").ifBlank { tr("附件") }
            // Images are recognised only by the mime prefix; they get a preview plus a
            // save-original button, while other files get just a button labelled with their name.
            val image = file.string("mime").startsWith("image/")
            if (image) {
                RemoteImage(
                    state.api,
                    attachmentId,
                    Modifier
                        .fillMaxWidth(if (user) .8f else 1f)
                        .heightIn(min = 80.dp, max = 380.dp)
                )
            }
            TextButton(onClick = { media.save(attachmentId, name) }) {
                Glyph(R.drawable.ic_download, null, Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text(if (image) tr("保存原图") else name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only finished assistant messages show a status line: "failed" shows the error text
        // passed through Words.content, or a generic failure text when that is blank; "cancelled"
        // shows a stopped note; any other status shows nothing.
        if (!user && !pending) {
            val status = row.string("status")
            if (status == "failed") {
                Text(
                    Words.content(row.string("error")).ifBlank { tr("生成失败") },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (status == "cancelled") {
                Text(tr("已停止生成"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        row.optJSONObject("billing")?.let { billing ->
            val basis = billing.string("basis")
            // "reported" has two layouts: with input_factor, separate input and output counts and
            // factors; otherwise one total times multiplier. "missing" shows a no-charge notice,
            // and any other basis hides the line. All numbers are shown as stored; charged is
            // never recomputed here.
            val text = when (basis) {
                "reported" -> if (billing.has("input_factor")) {
                    tr("输入 {0} × {1} · 输出 {2} × {3} · 扣除 {4}", billing.optLong("input"), billing.string("input_factor"), billing.optLong("output"), billing.string("output_factor"), billing.optLong("charged"))
                } else tr("用量 ") + billing.optLong("total") + " Token × " + billing.string("multiplier") + tr(" · 扣除 ") + billing.optLong("charged")
                "missing" -> tr("上游未返回 Token 用量，本次免扣")
                else -> ""
            }
            if (text.isNotEmpty()) Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        Sources(items(row, "sources"), state::notify)
        // Hidden while pending; the row scrolls horizontally so many buttons never wrap.
        if (!pending) Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            val versions = strings(row.optJSONArray("versions"))
            if (versions.size > 1) {
                // Clamping keeps an out-of-range stored index inside the list, e.g. 5 with three
                // versions becomes 2, which also disables the next button.
                val index = row.optInt("version_index").coerceIn(0, versions.lastIndex)
                SmallAction(R.drawable.ic_chevron_left, tr("上一个版本"), index > 0 && !state.active) {
                    // The enabled checks on index keep index - 1 and index + 1 in range; selection
                    // goes through changeChat with the neighbour's message id and is skipped when
                    // no chat is open.
                    state.chat?.let { state.changeChat(it.string("id"), obj("selected_message_id" to versions[index - 1])) }
                }
                Text("${index + 1}/${versions.size}", style = MaterialTheme.typography.labelSmall)
                SmallAction(R.drawable.ic_chevron_right, tr("下一个版本"), index < versions.lastIndex && !state.active) {
                    state.chat?.let { state.changeChat(it.string("id"), obj("selected_message_id" to versions[index + 1])) }
                }
            }
            if (body.isNotBlank()) SmallAction(R.drawable.ic_copy, tr("复制消息")) {
                // Copies the raw body text of this row.
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("solmeDex", body))
                state.notify(tr("消息已复制"))
            }
            if (user) {
                SmallAction(R.drawable.ic_pencil, tr("编辑并重发"), !state.active) { state.edit(row) }
            } else {
                // Regenerating passes this assistant message's own id to state.send.
                SmallAction(R.drawable.ic_rotate_ccw, tr("重新生成"), !state.active) { state.send(row.string("id")) }
                if (body.isNotBlank()) {
                    SmallAction(R.drawable.ic_download, tr("保存为 PDF"), !state.active) {
                        // PDF export bundles state, the open chat's id, this message's id and
                        // media into a MessageBlockAction for state.action; nothing happens when
                        // no chat is open.
                        state.chat?.string("id")?.let { state.action(MessageBlockAction(state, it, row.string("id"), media)) }
                    }
                    SmallAction(R.drawable.ic_volume_2, tr("朗读回复")) { media.speaking(body) }
                    SmallAction(R.drawable.ic_panels_top_left, tr("打开画布")) { canvas(body) }
                }
            }
            // A quoted reply keeps at most the first 10,000 characters of the body.
            if (body.isNotBlank()) SmallAction(R.drawable.ic_quote, tr("引用回复"), !state.active) { state.quote = body.take(10_000) }
        }
    }
}

/**
 * Collapsible reasoning summary whose header row toggles `open`; the state is remembered by
 * composition position and is not keyed to any message.
 */
@Composable
private fun ReasoningPanel(text: String, duration: Long) {
    val open = remember { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column {
            Row(
                Modifier
                    .clickable { open.value = !open.value }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Glyph(R.drawable.ic_brain, null, Modifier.size(16.dp))
                Spacer(Modifier.width(7.dp))
                // Milliseconds become seconds with one decimal in the default locale, e.g. 2345 ms
                // renders as 2.3, or 2,3 in locales with a decimal comma.
                val label = if (duration > 0) String.format(
                    Locale.getDefault(),
                    tr("推理摘要 · %.1f 秒"),
                    duration / 1000.0
                ) else tr("推理摘要")
                Text(label, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(6.dp))
                Glyph(R.drawable.ic_chevron_down, null, Modifier.size(14.dp))
            }
            if (open.value && text.isNotBlank()) {
                SelectionContainer {
                    Text(
                        text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
                    )
                }
            }
        }
    }
    // This spacer sits outside the Surface, keeping a gap before the quote or body.
    Spacer(Modifier.height(5.dp))
}

/**
 * Horizontally scrolling link chips; an empty list returns before anything is drawn, so no header
 * appears.
 */
@Composable
private fun Sources(list: List<JSONObject>, notify: (String) -> Unit) {
    if (list.isEmpty()) return
    val context = LocalContext.current
    Spacer(Modifier.height(8.dp))
    Text(
        tr("参考来源"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(top = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (source in list) {
            val uri = Uri.parse(source.string("url"))
            val host = uri.host
            // Only http or https URLs with a non-blank host become chips; others are skipped
            // silently, so the header can appear above an empty row when every entry is skipped.
            if (uri.scheme !in listOf("https", "http") || host.isNullOrBlank()) continue
            Surface(
                onClick = {
                    try {
                        // startActivity throws when no app can handle the view intent; any
                        // Throwable is caught and reported through notify.
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Throwable) {
                        notify(tr("没有可打开此链接的浏览器"))
                    }
                },
                shape = RoundedCornerShape(11.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(Modifier.widthIn(min = 108.dp, max = 180.dp).padding(horizontal = 10.dp, vertical = 7.dp)) {
                    Text(
                        source.string("title").ifBlank { host },
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        listOf(host, source.string("date")).filter { it.isNotBlank() }.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
