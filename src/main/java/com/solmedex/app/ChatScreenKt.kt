/*
 * Builds parts of a Compose chat screen: a scrollable welcome panel, the body of a tools sheet,
 * and stored composable lambdas for button labels and attachment icons. The welcome suggestions
 * and the sheet's attachment row pass taps to `MediaActions` callbacks. The sheet's toggle rows
 * also flip the `search` and `imageMode` flags on `ChatState`. `ComposerToolsContent` takes a
 * caller's `ColumnScope`, so it is meant to be called from inside a column-shaped container.
 * Visible strings go through `tr` before display.
 */
package com.solmedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.RowScope

@Composable
internal fun Welcome(state: ChatState, actions: MediaActions, modifier: Modifier) {
    // `verticalScroll` comes before `padding`, so the padding is part of the scrolled content, and
    // short screens can still scroll to reach the suggestions.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Mark(Modifier.size(64.dp))
        Spacer(Modifier.height(20.dp))
        // The heading depends only on `state.temporary`. In temporary mode an extra note line
        // follows, and its spacer sits inside the same `if`, so the normal layout gets no extra 8
        // dp gap.
        Text(if (state.temporary) tr("开始临时对话") else tr("今天想聊些什么？"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        if (state.temporary) { Spacer(Modifier.height(8.dp)); Text(tr("本次对话不会出现在历史记录中"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Spacer(Modifier.height(22.dp))
        // `FlowRow` moves the second suggestion onto its own centred line when both buttons do not
        // fit the width. Rows are 6 dp apart.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Suggestion(R.drawable.ic_camera, tr("拍照提问"), actions.takePhoto)
            Suggestion(R.drawable.ic_file_text, tr("分析文件"), actions.pickFile)
        }
    }
}

/**
 * The icon gets a null content description because the label text beside it already names the
 * action. `click` is passed straight to `onClick`.
 */
@Composable
private fun Suggestion(icon: Int, label: String, click: () -> Unit) = OutlinedButton(onClick = click, shape = RoundedCornerShape(16.dp), contentPadding = PaddingValues(horizontal = 13.dp, vertical = 8.dp)) { Glyph(icon, null, Modifier.size(16.dp)); Spacer(Modifier.width(7.dp)); Text(label) }

// Read and write the Boolean flag that the Timeline composable keeps in Compose state.
private fun isTimelineVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing `value` makes composables that read this state recompose.
 */
internal fun setTimelineVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Content of the tools sheet: the attachment row and the search / image-generation toggles.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComposerToolsContent(state: ChatState, onDismiss: () -> Unit, actions: MediaActions, scope: ColumnScope) {
    with(scope) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 18.dp)
        ) {
            Text(tr("添加到对话"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each attachment button closes the sheet before it starts its action.
                // `weight(1f)` gives the three buttons equal thirds of the row.
                AttachmentAction(R.drawable.ic_image, tr("相册"), Modifier.weight(1f)) { onDismiss(); actions.pickImage() }
                AttachmentAction(R.drawable.ic_camera, tr("拍照"), Modifier.weight(1f)) { onDismiss(); actions.takePhoto() }
                AttachmentAction(R.drawable.ic_paperclip, tr("文件"), Modifier.weight(1f)) { onDismiss(); actions.pickFile() }
            }
            Spacer(Modifier.height(12.dp))
            // `enabled` is read from state when the list is built, so the check mark follows the
            // flags as of the last recomposition.
            listOf(
                Triple(R.drawable.ic_globe, tr("联网搜索"), state.search),
                Triple(R.drawable.ic_image_plus, tr("文生图"), state.imageMode)
            ).forEach { (icon, label, enabled) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // Search and image mode exclude each other
                            if (icon == R.drawable.ic_globe) { state.search = !state.search; state.imageMode = false }
                            else { state.imageMode = !state.imageMode; state.search = false }
                            // The sheet closes after every toggle, so the user sees the result
                            // back in the composer.
                            onDismiss()
                        }
                        .padding(horizontal = 10.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Glyph(icon)
                    Text(label, Modifier.weight(1f).padding(start = 12.dp))
                    // The check mark only appears when the flag is on, and it carries a spoken
                    // label for accessibility.
                    if (enabled) Glyph(R.drawable.ic_check, tr("已开启"))
                }
            }
        }
    }
}

/**
 * The lambdas are created once here and reused. The `RowScope` receivers match the content slot of
 * Material buttons, so they can be passed directly as button content.
 */
object ChatScreenKt {
    internal val reconnectButtonText: @Composable RowScope.() -> Unit = { Text(tr("重新连接")) }
    internal val laterViewTextButton: @Composable RowScope.() -> Unit = { Text(tr("稍后查看")) }
    internal val reloadModelTextButton: @Composable RowScope.() -> Unit = { Text(tr("重新加载模型")) }
    internal val doneButtonText: @Composable RowScope.() -> Unit = { Text(tr("完成")) }
    internal val removeAttachmentIcon: @Composable () -> Unit = {
        Glyph(R.drawable.ic_x, tr("移除附件"), Modifier.size(14.dp))
    }
    internal val addAttachmentIcon: @Composable () -> Unit = {
        Glyph(R.drawable.ic_plus, tr("添加附件或工具"))
    }
}
