package com.solmedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

@Composable
private fun Welcome(state: ChatState, actions: MediaActions, modifier: Modifier) {
    // Scroll comes before padding, so the padding scrolls with the content and a short screen can
    // still reach the buttons; fillMaxWidth gives CenterHorizontally the full width to centre in.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Mark(Modifier.size(64.dp))
        Spacer(Modifier.height(20.dp))
        Text(if (state.temporary) tr("开始临时对话") else tr("今天想聊些什么？"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        // The spacer sits inside the condition so that no extra gap appears when the conversation
        // is not temporary.
        if (state.temporary) { Spacer(Modifier.height(8.dp)); Text(tr("本次对话不会出现在历史记录中"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Spacer(Modifier.height(22.dp))
        // Alignment.CenterHorizontally centres each wrapped row of buttons, and the 6.dp gap
        // applies only between wrapped rows.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Suggestion(R.drawable.ic_camera, tr("拍照提问"), actions.takePhoto)
            Suggestion(R.drawable.ic_file_text, tr("分析文件"), actions.pickFile)
        }
    }
}

@Composable
private fun Suggestion(icon: Int, label: String, click: () -> Unit) = OutlinedButton(onClick = click, shape = RoundedCornerShape(16.dp), contentPadding = PaddingValues(horizontal = 13.dp, vertical = 8.dp)) { Glyph(icon, null, Modifier.size(16.dp)); Spacer(Modifier.width(7.dp)); Text(label) }
