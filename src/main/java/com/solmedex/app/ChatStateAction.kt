/*
 * Runs a suspend block and sends any exception to the shared chat state.
 */
package com.solmedex.app

internal class ChatStateAction(
    private val block: suspend () -> Unit,
    private val state: ChatState,
    private val whenStarted: Int,
) {
    suspend fun run() {
        try {
            block()
        } catch (error: Exception) {
            // If the epoch has changed, the failure is stale and is dropped.
            if (state.epoch == whenStarted) state.handleError(error)
        }
    }
}
