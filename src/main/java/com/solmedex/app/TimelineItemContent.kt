/*
 * Renders one lazy-list timeline row by handing the indexed item, cast to JSONObject, to
 * MessageBlock.
 */
package com.solmedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class TimelineItemContent(
    private val items: List<Any>,
    private val state: ChatState,
    private val actions: MediaActions,
    private val dark: Boolean,
    private val canvas: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject, since any other type makes this cast throw.
        MessageBlock(state, items[index] as JSONObject, actions, dark, canvas)
    }
}
