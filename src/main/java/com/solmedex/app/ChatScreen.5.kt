package com.solmedex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Input area of the chat: the editing or quote bar, the attachment chips, the upload bar
// and the text field with its tools, record and send controls.
@Composable
private fun Composer(state: ChatState, actions: MediaActions) {
    var plusVisible by remember { mutableStateOf(false) }
    // The sheet hides while a reply is active, but plusVisible is not reset, so it reappears once
    // the reply ends unless it was dismissed.
    if (plusVisible && !state.active) {
        ComposerTools(state, actions) { plusVisible = false }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Editing wins over quoting, both in the label and in what the cancel action clears.
        if (state.editing.isNotEmpty() || state.quote.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.editing.isNotEmpty()) tr("编辑历史消息") else tr("引用 · ") + state.quote,
                Modifier.weight(1f).padding(start = 8.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
            // Cancelling while editing clears only the edit, so a pending quote then shows in this
            // bar.
            SmallAction(R.drawable.ic_x, tr("取消引用或编辑")) { if (state.editing.isNotEmpty()) state.clearEdit() else state.quote = "" }
        }
        if (state.attachments.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Tapping a chip removes that attachment. Names are cut to 26 characters to keep chips
            // short.
            state.attachments.forEach { item ->
                InputChip(
                    selected = true,
                    onClick = { state.attachments = state.attachments - item },
                    label = { Text(item.string("name").take(26)) },
                    trailingIcon = { Glyph(R.drawable.ic_x, null, Modifier.size(16.dp)) }
                )
            }
        }
        // This bar is indeterminate and only signals that an upload is running.
        if (actions.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 7.dp)) {
                BasicTextField(
                    value = state.draft,
                    onValueChange = { state.draft = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 10.dp).semantics {
                        // The field has no visible label, so this description names it for
                        // accessibility services.
                        contentDescription = tr("消息输入框")
                    },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    maxLines = 5,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The hint is drawn before inner() so the typed text layers above it.
                            // Recording wins over image mode in choosing the hint.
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
                    // The tools sheet cannot be opened during a reply or an upload.
                    FilledTonalIconButton(
                        onClick = { plusVisible = true },
                        Modifier.size(42.dp),
                        enabled = !state.active && !actions.uploading
                    ) {
                        Glyph(R.drawable.ic_plus, null, Modifier.size(18.dp))
                    }
                    // When both modes are on, the search icon and label are shown, and one tap
                    // turns both modes off.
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
                    // Recording cannot be toggled during a reply, including stopping one already
                    // running.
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
                    // While a reply is active the button stays enabled so it can stop generation.
                    // Otherwise it needs a non-blank draft or at least one attachment, and no
                    // loading, recording or upload in progress. An attachment alone with a blank
                    // draft can still be sent.
                    val canAct = state.active || ((state.draft.isNotBlank() || state.attachments.isNotEmpty()) && !state.loading && !actions.recording && !actions.uploading)
                    FilledIconButton(
                        onClick = {
                            when {
                                state.active -> state.stop()
                                // With no model yet, nothing is sent. Loading is started and the
                                // draft stays in place for a later tap.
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
