/*
 * Renders the chat screen in Compose from a ChatState and MediaActions. The screen reads state
 * fields, and user actions call ChatState methods such as bootstrap, newChat, send, stop and
 * retry. ChatScreen holds two pieces of local UI state, the model chooser flag and the dialog
 * text, and passes callbacks that set and clear them to Timeline, ModelChooser and CanvasDialog.
 * The body picks one of three views (spinner, Welcome or Timeline) from the loading, active and
 * message fields. Composer sits below the body and opens the ComposerTools bottom sheet through
 * its own local flag. Timeline keeps the newest content in view with a following flag that resets
 * for each chat id.
 */
@file:JvmName("ChatScreenFile")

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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.Role
import org.json.JSONObject
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.MutableState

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
    // Held with plain remember, so it resets to false whenever ChatScreen leaves composition; the
    // chooser closes by setting it back to false through the dismiss callback.
    var showModelPicker by remember { mutableStateOf(false) }
    // Null means no dialog. Timeline's canvas callback sets it to a string, which shows
    // CanvasDialog, and that dialog's dismiss callback clears it.
    var dialogText by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionIcon(R.drawable.ic_panel_left, tr("聊天记录")) { openDrawer() }
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = !state.active) {
                        // An empty model list triggers bootstrap, but the sheet opens anyway and
                        // shows its refresh button until models arrive.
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
                // ifBlank shows the choose-model prompt when no model id is set yet.
                Text(
                    state.model.ifBlank { tr("选择模型") },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The new checked value goes straight to newChat, so toggling either way starts a new
            // chat. The toggle is disabled while a run is active or loading.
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
            // Uses the same enabling rule as the temporary toggle but calls newChat with no
            // argument.
            ActionIcon(R.drawable.ic_square_pen, tr("开始新对话"), !state.active && !state.loading) { state.newChat() }
        }

        // weight(1f) gives the body all the height left between the 56dp header and the composer.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: loading wins over everything, and Welcome shows only when no
            // run is active and there are no messages. The first send in an empty chat therefore
            // switches to Timeline as soon as active becomes true.
            when {
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp))
                !state.active && state.messages.isEmpty() -> Welcome(state, actions, Modifier.align(Alignment.Center))
                else -> Timeline(state, actions, dark) { dialogText = it }
            }
        }

        // Placed after the weighted body, so it always sits at the bottom of the column.
        Composer(state, actions)
    }
    // Both overlays are drawn outside the Column, so they layer above the whole screen instead of
    // taking layout space.
    if (showModelPicker) ModelChooser(state) { showModelPicker = false }
    dialogText?.let { CanvasDialog(it) { dialogText = null } }
}

// The Timeline composable draws the chat messages in a lazy list, keeps the list scrolled to the
// newest content while following, and shows the pending assistant reply and retry actions.
@Composable
private fun Timeline(state: ChatState, media: MediaActions, dark: Boolean, canvas: (String) -> Unit) {
    val list = rememberLazyListState()
    val chat = state.chat
    // Null when there is no chat. It serves as the key that resets following and reruns the scroll
    // effect.
    val chatId = chat?.string("id")
    // remember(chatId) creates a fresh flag set to true for each chat, so a newly opened chat
    // starts pinned to the bottom.
    val following = remember(chatId) { mutableStateOf(true) }
    // While a run targets a message, that message and everything after it are hidden. With ids a,
    // b, c and target b, indexOfFirst gives 1 and take(1) shows only a. An unknown target shows
    // all messages.
    val visibleMessages =
        if (!state.active || state.target.isEmpty()) state.messages
        else {
            val index = state.messages.indexOfFirst { it.string("id") == state.target }
            if (index >= 0) state.messages.take(index) else state.messages
        }
    // These flags must match the items emitted below: the pending user item needs both active and
    // a pendingUser, while the assistant item needs only active.
    val showLiveUser = state.active && state.pendingUser != null
    val showLiveAssistant = state.active
    // Example: 4 visible messages during a run with a pending user gives 6 items, so the last
    // index used for scrolling is 5.
    val itemCount = visibleMessages.size + (if (showLiveUser) 1 else 0) + (if (showLiveAssistant) 1 else 0)

    // Keyed on the list state, so a single collector runs for the list's lifetime.
    LaunchedEffect(list) {
        // During a drag or fling, following becomes true only if the list is at its end. At rest,
        // reaching the end turns it back on, while resting above the end leaves it unchanged.
        snapshotFlow { list.isScrollInProgress to list.canScrollForward }.collect { (interacting, canScrollForward) ->
            if (interacting) following.value = !canScrollForward
            else if (!canScrollForward) following.value = true
        }
    }

    // Integer division makes streaming trigger a scroll only every 36 characters of text or 48 of
    // reasoning. For example, a liveText length going from 35 to 36 changes the key from 0 to 1
    // and reruns the effect.
    LaunchedEffect(chatId, itemCount, state.liveText.length / 36, state.liveReason.length / 48) {
        if (following.value && itemCount > 0) {
            val last = itemCount - 1
            // The last item's measured height is known only when it is currently visible.
            // Otherwise the offset falls back to 0, which aligns the item's top.
            val measured = list.layoutInfo.visibleItemsInfo.lastOrNull { it.index == last }
            // Scrolling past the last item's start by its own height is clamped by the list at its
            // end, which lands on the bottom of long items.
            list.scrollToItem(last, measured?.size ?: 0)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = list,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 15.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        // Lazy list keys must be unique, so message ids must not repeat. A blank id falls back to
        // its position, for example m-3.
        itemsIndexed(visibleMessages, key = { index, message -> message.string("id").ifBlank { "m-$index" } }) { _, message ->
            MessageBlock(state, message, media, dark, canvas)
        }
        // takeIf mirrors showLiveUser, so a leftover pendingUser is not drawn once the run ends.
        state.pendingUser?.takeIf { state.active }?.let {
            item(key = "pending-user") { MessageBlock(state, it, media, dark, canvas, true) }
        }
        if (state.active) {
            // The live reply is rebuilt on each recomposition as a JSON object with the same
            // fields as stored messages, so MessageBlock draws it like any other assistant
            // message.
            item(key = "pending-assistant") {
                MessageBlock(state, obj(
                    "role" to "assistant",
                    "content" to state.liveText,
                    "reasoning_summary" to state.liveReason,
                    "sources" to org.json.JSONArray(state.liveSources),
                    "attachments" to org.json.JSONArray(state.liveMedia)
                ), media, dark, canvas, true)
                // When retries is set, the retry notice and the retry, stop and later buttons
                // appear under the live reply inside the same list item.
                if (state.retries) {
                    Text(
                        state.retryMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = state::retry) { Text(tr("重试")) }
                        TextButton(onClick = state::stop) { Text(tr("停止")) }
                        TextButton(onClick = LeaveDisconnectedRunReference(state), content = ChatScreenKt.laterViewTextButton)
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ModelChooser(state: ChatState, dismiss: () -> Unit) {
    // Null when the selected id is not in the list, including when the list is empty. The
    // reasoning section then defaults to shown.
    val current = state.models.firstOrNull { it.string("id") == state.model }
    // Models without an explicit flag are treated as supporting reasoning effort
    val reasoning = current?.optBoolean("reasoning", true) ?: true
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(start = 20.dp, end = 20.dp, bottom = 18.dp)
        ) {
            Text(
                tr("模型与推理"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(14.dp))
            // The refresh button appears only while the list is empty; tapping it calls bootstrap
            // without closing the sheet.
            if (state.models.isEmpty()) {
                TextButton(onClick = state::bootstrap) {
                    Text(tr("刷新模型列表"))
                }
            }
            // weight(1f) with its own scroll lets a long model list scroll inside the remaining
            // space, keeping the effort chips and the Done button visible.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                state.models.forEachIndexed { index, model ->
                    val source = model.string("source")
                    // Show a source header before the first model of each consecutive source group
                    if (source.isNotBlank() && (index == 0 || state.models[index - 1].string("source") != source)) {
                        // Known sources get a display label, and any other source is shown as its
                        // raw string. With sources openai, openai, deepseek, openai, headers
                        // appear at indexes 0, 2 and 3, so a source that returns later gets a
                        // second header.
                        Text(
                            mapOf(
                                "openai" to tr("OpenAI 官方"),
                                "deepseek" to tr("DeepSeek 官方"),
                                "gemini" to "Gemini"
                            )[source] ?: source,
                            modifier = Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    val id = model.string("id")
                    // Selection compares the model id with state.model, which is the same id
                    // ModelChooserItem passes to selectModel.
                    val selected = state.model == id
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface
                    ) {
                        ModelChooserItem(selected, state, id, model)
                    }
                }
            }
            // The effort section is hidden only when the current model explicitly sets reasoning
            // to false.
            if (reasoning) {
                Spacer(Modifier.height(14.dp))
                Text(
                    tr("推理力度 · {0}", state.model),
                    style = MaterialTheme.typography.titleSmall
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips come from state.efforts. A tap writes state.effort directly, and
                    // labels fall back to the raw effort string for values not in the map.
                    for (effort in state.efforts) {
                        FilterChip(
                            selected = state.effort == effort,
                            onClick = { state.effort = effort },
                            label = {
                                Text(
                                    mapOf(
                                        "none" to tr("关闭"),
                                        "low" to tr("低"),
                                        "medium" to tr("中"),
                                        "high" to tr("高"),
                                        "xhigh" to tr("超高"),
                                        "max" to tr("最大")
                                    )[effort] ?: effort
                                )
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Done only dismisses, because the model and effort were already written to state when
            // tapped.
            Button(onClick = dismiss, modifier = Modifier.fillMaxWidth()) {
                Text(tr("完成"))
            }
        }
    }
}

/**
 * One radio-style row per model. The modelName parameter receives the model id, and tapping the
 * row calls selectModel with it.
 */
@Composable private fun ModelChooserItem(selected: Boolean, state: ChatState, modelName: String, info: JSONObject) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected, role = Role.RadioButton) { state.selectModel(modelName) }
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(modelName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            // Show input/output price factors when present, otherwise a single quota multiplier.
            if (info.has("input_factor")) {
                // input_factor decides this branch, and output_factor is read alongside it for the
                // second figure.
                Text(
                    tr("输入 ×{0} · 输出 ×{1}", string(info, "input_factor"), string(info, "output_factor")),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (info.has("multiplier")) {
                Text(
                    tr("额度倍率 ×{0}", string(info, "multiplier")),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The check mark is the only visual selection cue inside the row, besides the container
        // color the caller sets.
        if (selected) Glyph(R.drawable.ic_check)
    }
}

/**
 * A tappable tile with an icon above a title. The caller supplies the modifier that sizes it and
 * the action run on tap.
 */
@Composable internal fun AttachmentAction(
    icon: Int,
    title: String,
    modifier: Modifier,
    action: () -> Unit
) {
    Surface(
        onClick = action,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(
            Modifier.padding(horizontal = 4.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Glyph(icon)
            Text(title, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// Bottom sheet for optional tools.
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun ComposerTools(state: ChatState, actions: MediaActions, onDismiss: () -> Unit) {
    // The sheet state is remembered inside the sheet's composition, so each opening starts fully
    // expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Passes the sheet's ColumnScope along so the content can use column-scoped modifiers.
        ComposerToolsContent(state, onDismiss, actions, this)
    }
}

// Input area of the chat: the editing or quote bar, the attachment chips, the upload bar
// and the text field with its tools, record and send controls.
@Composable
private fun Composer(state: ChatState, actions: MediaActions) {
    // Opened by the plus button and cleared by the sheet's dismiss callback.
    var plusVisible by remember { mutableStateOf(false) }
    // The sheet is hidden while a run is active, but plusVisible is not reset, so it shows again
    // after the run unless dismissed first.
    if (plusVisible && !state.active) {
        ComposerTools(state, actions) { plusVisible = false }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Editing takes precedence over quoting, both in the label and in what the cancel button
        // clears.
        if (state.editing.isNotEmpty() || state.quote.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.editing.isNotEmpty()) tr("编辑历史消息") else tr("引用 · ") + state.quote,
                Modifier.weight(1f).padding(start = 8.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
            // Cancelling clears the edit through clearEdit when editing; otherwise it empties the
            // quote.
            SmallAction(R.drawable.ic_x, tr("取消引用或编辑")) { if (state.editing.isNotEmpty()) state.clearEdit() else state.quote = "" }
        }
        // Chips scroll horizontally. Tapping a chip removes that attachment by equality, and names
        // are cut to 26 characters.
        if (state.attachments.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            state.attachments.forEach { item ->
                InputChip(
                    selected = true,
                    onClick = { state.attachments = state.attachments - item },
                    label = { Text(item.string("name").take(26)) },
                    trailingIcon = { Glyph(R.drawable.ic_x, null, Modifier.size(16.dp)) }
                )
            }
        }
        // Shown above the input while MediaActions reports an upload in progress.
        if (actions.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 7.dp)) {
                // The field edits state.draft directly and grows up to 5 lines before scrolling.
                BasicTextField(
                    value = state.draft,
                    onValueChange = { state.draft = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 10.dp).semantics {
                        contentDescription = tr("消息输入框")
                    },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    maxLines = 5,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder shows only for an empty draft. Recording takes
                            // precedence over image mode in its wording.
                            if (state.draft.isEmpty()) Text(
                                when {
                                    actions.recording -> tr("正在录音，点麦克风完成")
                                    state.imageMode -> tr("描述你想生成的图片")
                                    else -> tr("给 solmeDex 发消息")
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            inner()
                        }
                    }
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The plus button is disabled during a run or an upload, so the tools sheet
                    // cannot be opened then.
                    FilledTonalIconButton(
                        onClick = { plusVisible = true },
                        Modifier.size(42.dp),
                        enabled = !state.active && !actions.uploading
                    ) {
                        Glyph(R.drawable.ic_plus, null, Modifier.size(18.dp))
                    }
                    // One pill shows the active mode, with search preferred over image mode.
                    // Tapping it turns both off.
                    if (state.search || state.imageMode) {
                        TextButton(
                            onClick = { state.search = false; state.imageMode = false },
                            contentPadding = PaddingValues(horizontal = 6.dp),
                        ) {
                            Glyph(if (state.search) R.drawable.ic_globe else R.drawable.ic_image_plus, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(if (state.search) tr("联网") else tr("绘图"), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // Recording cannot start or stop while a run is active.
                    IconButton(
                        onClick = actions.toggleRecording,
                        Modifier.size(48.dp),
                        enabled = !state.active,
                    ) {
                        Icon(
                            painterResource(if (actions.recording) R.drawable.ic_square else R.drawable.ic_mic),
                            if (actions.recording) tr("结束录音") else tr("语音输入"),
                            Modifier.size(20.dp),
                            tint = if (actions.recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // During a run the button stays enabled so stop is always reachable. Otherwise
                    // it needs text or an attachment and no loading, recording or upload. For
                    // example, a blank draft with one attachment while idle enables it.
                    val canAct = state.active || ((state.draft.isNotBlank() || state.attachments.isNotEmpty()) && !state.loading && !actions.recording && !actions.uploading)
                    FilledIconButton(
                        onClick = {
                            when {
                                state.active -> state.stop()
                                // With no model yet, the tap starts bootstrap and shows a notice
                                // instead of sending, leaving the draft in place.
                                state.model.isEmpty() -> { state.bootstrap(); state.notify(tr("正在加载模型，请稍后发送")) }
                                else -> state.send()
                            }
                        },
                        Modifier.size(44.dp),
                        enabled = canAct
                    ) {
                        Glyph(
                            if (state.active) R.drawable.ic_square else R.drawable.ic_arrow_up,
                            if (state.active) tr("停止生成") else tr("发送"),
                            Modifier.size(19.dp)
                        )
                    }
                }
            }
        }
    }
}

private fun currentFlag(state: MutableState<Boolean>) = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }
