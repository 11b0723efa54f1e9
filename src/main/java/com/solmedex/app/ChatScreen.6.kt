package com.solmedex.app

import androidx.compose.runtime.MutableState

private fun currentFlag(state: MutableState<Boolean>) = state.value
/**
 * Writing value schedules recomposition of any composable that read it.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }
