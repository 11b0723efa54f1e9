/*
 * Uses the old API to cancel a running generation and delete the temporary chat, ignoring each
 * failure.
 */
package com.solmedex.app

internal class ChatStateLogout(
    private val oldGeneration: String,
    private val tempId: String?,
    private val oldApi: Api,
) {
    suspend fun run() {
        if (oldGeneration.isNotEmpty()) runCatching { oldApi.post("/v1/generations/$oldGeneration/cancel") }
        if (tempId != null) runCatching { oldApi.delete("/v1/chats/$tempId") }
    }
}
