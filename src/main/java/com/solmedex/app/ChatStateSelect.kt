package com.solmedex.app

private suspend fun ChatState.select(owner: Api, id: String, ticket: Int) {
    try {
        val value = owner.get("/v1/chats/$id")
        // Ignore the response if the account or the selection changed while it was loading.
        if (owner !== api || ticket != selectionTicket) return
        leaveTemporary()
        clearChat()
        loadDetail(value)
    } finally {
        // Only the request still holding the current ticket clears loading, so a newer selection's
        // spinner stays on.
        if (ticket == selectionTicket) loading = false
    }
}
