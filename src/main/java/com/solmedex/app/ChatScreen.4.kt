package com.solmedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Whole row is one radio-style option; tapping it calls selectModel even when it is already
 * selected.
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
        // No placeholder when unselected, so the weighted text column takes the freed width.
        if (selected) Glyph(R.drawable.ic_check)
    }
}

@Composable private fun AttachmentAction(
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
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Passes the sheet's ColumnScope so the content can use column-scoped modifiers.
        ComposerToolsContent(state, onDismiss, actions, this)
    }
}
