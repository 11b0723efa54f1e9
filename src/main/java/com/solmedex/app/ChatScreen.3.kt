package com.solmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ModelChooser(state: ChatState, dismiss: () -> Unit) {
    // This is null when the selected id is not in the loaded list, including while the list is
    // still empty, so the effort section then falls back to being shown.
    val current = state.models.firstOrNull { it.string("id") == state.model }
    // Models without an explicit flag are treated as supporting reasoning effort
    val reasoning = current?.optBoolean("reasoning", true) ?: true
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
            if (state.models.isEmpty()) {
                // A refresh is offered only when nothing is loaded, so an empty sheet is never a
                // dead end.
                TextButton(onClick = state::loadModels) {
                    Text(tr("刷新模型列表"))
                }
            }
            // weight(1f) gives the model list only the height left after the title and the bottom
            // controls, so a long list scrolls inside it and never pushes the Done button off the
            // sheet.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                state.models.forEachIndexed { index, model ->
                    val source = model.string("source")
                    // Show a source header before the first model of each consecutive source group
                    if (source.isNotBlank() && (index == 0 || state.models[index - 1].string("source") != source)) {
                        // A source with no mapped label is shown as its raw value.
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
                    val selected = state.model == id
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface
                    ) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { state.model = id }
                                .padding(12.dp)
                        ) {
                            Text(id)
                        }
                    }
                }
            }
            // This is hidden only when the current model explicitly sets "reasoning" to false.
            // Picking another model recomposes this check at once while the sheet stays open.
            if (reasoning) {
                Spacer(Modifier.height(14.dp))
                Text(
                    tr("推理力度 · {0}", state.model),
                    style = MaterialTheme.typography.titleSmall
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
            // Done only closes the sheet, since model and effort are already stored when tapped.
            Button(onClick = dismiss, modifier = Modifier.fillMaxWidth()) {
                Text(tr("完成"))
            }
        }
    }
}
