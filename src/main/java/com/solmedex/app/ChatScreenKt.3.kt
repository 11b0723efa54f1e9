package com.solmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Bottom sheet with the attachment row and the search / image-generation toggles.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ComposerTools(state: ChatState, actions: MediaActions, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls when the sheet is shorter than its content.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 18.dp)
        ) {
            Text(tr("添加到对话"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each action closes the sheet first, then starts the picker or camera.
                AttachmentAction(R.drawable.ic_image, tr("相册"), Modifier.weight(1f)) { onDismiss(); actions.pickImage() }
                AttachmentAction(R.drawable.ic_camera, tr("拍照"), Modifier.weight(1f)) { onDismiss(); actions.takePhoto() }
                AttachmentAction(R.drawable.ic_paperclip, tr("文件"), Modifier.weight(1f)) { onDismiss(); actions.pickFile() }
            }
            Spacer(Modifier.height(12.dp))
            // The click handler tells the rows apart by icon, so each row's icon must stay
            // distinct. A row with any other icon would fall into the image-mode branch.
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
                            // Every toggle closes the sheet, so each opening changes at most one
                            // mode.
                            onDismiss()
                        }
                        .padding(horizontal = 10.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Glyph(icon)
                    Text(label, Modifier.weight(1f).padding(start = 12.dp))
                    // The check mark reflects the state read at composition. Since the two modes
                    // exclude each other, at most one row shows it.
                    if (enabled) Glyph(R.drawable.ic_check, tr("已开启"))
                }
            }
        }
    }
}
