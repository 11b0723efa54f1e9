/*
 * Deletes a temporary chat and ignores any failure.
 */
package com.solmedex.app

internal class ChatStateLeaveTemporary(
    private val owner: Api,
    private val id: String,
) {
    suspend fun run() {
        runCatching { owner.delete("/v1/chats/$id") }
    }
}
