/*
 * Deletes a chat, clears it if it is open, then reloads history.
 */
package com.solmedex.app

internal class ChatStateDeleteChat(
    private val owner: Api,
    private val id: String,
    private val state: ChatState,
) {
    suspend fun run() {
        owner.delete("/v1/chats/$id")
        // Skip if the API changed mid-request.
        if (owner != state.api) return
        if (state.chat?.string("id") == id) state.clearChat()
        state.history()
    }
}
