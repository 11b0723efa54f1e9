/*
 * Collects pairs of at-bottom and scrolling flags into a shared follow state.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class TimelineFollowCollector(
    private val follow: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val atBottom = value.first
        val scrolling = value.second
        // Off the bottom, follow is left as is; for example, (true, true) sets false and (true,
        // false) sets true.
        if (atBottom) follow.value = !scrolling
    }
}
