/*
 * Requests a PDF of one chat message, then saves the returned file.
 */
package com.solmedex.app

internal suspend fun sendMessagePdf(state: ChatState, room: String, id: String, media: MediaActions) {
  val out = state.api.post("/v1/chats/$room/messages/$id/pdf")
  media.save(out.getString("id"), out.getString("name"))
}
