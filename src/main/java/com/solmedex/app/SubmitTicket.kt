/*
 * Submits a ticket with a request id, title, description and optional screenshot, and sets a
 * sending flag for the duration of the call. On success it selects the new ticket, leaves writing
 * mode, clears the form and draws a fresh request id. Other errors only show a notice.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun submitTicket(api: Api, notify: (String) -> Unit, sending: MutableState<Boolean>, request: MutableState<String>, title: MutableState<String>, body: MutableState<String>, image: MutableState<String?>, selected: MutableLongState, writing: MutableState<Boolean>) {
    sending.value = true
    try {
        val out = api.post("/me/tickets", obj("request_id" to request.value, "title" to title.value, "description" to body.value, "screenshot" to image.value))
        selected.longValue = out.getLong("id")
        writing.value = false
        // A new id is drawn only after success, so a retry after an error resends the same request
        // id.
        title.value = ""; body.value = ""; image.value = null; request.value = UUID.randomUUID().toString()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing an error.
        throw e
    } catch (e: Exception) {
        notify(e.message ?: tr("提交失败"))
    } finally { sending.value = false }
}
