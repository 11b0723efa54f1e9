/*
 * Fetches one page of chats matching the search query, then replaces the list in state or appends
 * to it.
 */
package com.solmedex.app

import android.net.Uri

internal class ChatStateHistory(
    private val owner: Api,
    private val offset: Int,
    private val size: Int,
    private val query: String,
    private val ticket: Int,
    private val state: ChatState,
    private val append: Boolean,
) {
    suspend fun run() {
        try {
            val page = owner.get(
                "/v1/chats?offset=$offset&limit=$size&q=${Uri.encode(query)}",
            )
            val fetched = items(page, "items")
            // A newer ticket, a new API or a changed query makes this page stale.
            if (ticket != state.historyTicket || owner != state.api || query != state.searchQuery) return
            // When appending, duplicates by id keep the copy already listed.
            state.chats = if (append) (state.chats + fetched).distinctBy { it.string("id") } else fetched
            state.historyOffset = offset + fetched.size
            // A full page means more may follow: size 20 with 20 fetched sets true.
            state.moreHistory = fetched.size == size
        } finally {
            // Only the latest request clears paging, even when it fails.
            if (ticket == state.historyTicket) state.paging = false
        }
    }
}
