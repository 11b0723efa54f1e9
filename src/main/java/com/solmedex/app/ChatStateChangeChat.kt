/*
 * Patches a chat and refreshes the open detail if it is that chat, then reloads the history list.
 */
package com.solmedex.app

import org.json.JSONObject

internal class ChatStateChangeChat(
    private val owner: Api,
    private val id: String,
    private val body: JSONObject,
    private val state: ChatState,
) {
    suspend fun run() {
        val response = owner.patch("/v1/chats/$id", body)
        // Responses from a replaced API are ignored.
        if (owner != state.api) return
        if (state.chat?.string("id") == id) state.loadDetail(response)
        state.history()
    }
}
