package com.solmedex.app

/**
 * The "save as PDF" action of a reply, run through ChatState.action so its failure is reported.
 */
internal class MessageBlockAction(
    private val state: ChatState,
    private val room: String,
    private val id: String,
    private val media: MediaActions,
) : suspend () -> Unit {
    override suspend fun invoke() = sendMessagePdf(state, room, id, media)
}
