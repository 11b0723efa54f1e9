package com.solmedex.app

import androidx.compose.runtime.MutableState

// Read and write the Boolean flag that the Timeline composable keeps in Compose state.
private fun isTimelineVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setTimelineVisible(state: MutableState<Boolean>, value: Boolean) {
    // Assigning value makes Compose recompose whatever reads this state.
    state.value = value
}
