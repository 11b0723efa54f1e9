/*
 * Holds the chat screen's state as Compose observable fields and moves it through API calls.
 * bootstrap loads the models and then the history, select and loadDetail switch the open chat, and
 * send builds a request that connect turns into a chat, a generation and a streamed reply. Every
 * network call runs in action or a launched coroutine that captures the current Api. Stale results
 * are dropped by comparing that instance and the epoch, selection or history ticket with their
 * current values. Streamed text builds up in the live fields until acceptFinal reloads the stored
 * chat; a failed stream keeps its progress for retry.
 */
package com.solmedex.app

import org.json.JSONArray
import org.json.JSONObject
import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * isNull is true both for an absent key and for a JSON null, so either one gives an empty string
 * and callers can test emptiness without null checks.
 */
fun JSONObject.string(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * Each index maps to its optString value, and a null array gives an empty list.
 */
fun JSONArray?.strings(): List<String> =
    this?.let { array -> (0 until array.length()).map { index -> array.optString(index) } }.orEmpty()

/**
 * As an AndroidViewModel it outlives configuration changes, and every coroutine it starts runs in
 * viewModelScope.
 */
class ChatState(app: Application) : AndroidViewModel(app) {
    val appearance = Appearance(app)
    private val store = SessionStore(app)
    // endpoint, token and api change only through endpoint(), login() and logout(). Each change
    // builds a new Api, and running work compares its captured instance by identity to detect a
    // switched account or server.
    var endpoint by mutableStateOf(store.baseUrl); private set
    var token by mutableStateOf(store.token); private set
    var api by mutableStateOf(Api(endpoint, token)); private set
    var notice by mutableStateOf("")
    var models by mutableStateOf<List<JSONObject>>(emptyList())
    var model by mutableStateOf("")
    var effort by mutableStateOf("medium")
    var efforts by mutableStateOf<List<String>>(listOf("low", "medium", "high"))
    // Effort levels from the models response, used when the chosen model advertises none.
    internal var legacyEfforts = listOf("low", "medium", "high")
    var chats by mutableStateOf<List<JSONObject>>(emptyList())
    var chat by mutableStateOf<JSONObject?>(null)
    var messages by mutableStateOf<List<JSONObject>>(emptyList())
    var temporary by mutableStateOf(false)
    var draft by mutableStateOf("")
    var attachments by mutableStateOf<List<JSONObject>>(emptyList())
    // Incremented whenever the draft is replaced as a whole, by clearDraft or edit, rather than
    // typed.
    var draftVersion by mutableStateOf(0)
        private set
    var quote by mutableStateOf("")
    var editing by mutableStateOf("")
    var search by mutableStateOf(false)
    var imageMode by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    var moreHistory by mutableStateOf(false)
        internal set
    var paging by mutableStateOf(false)
        internal set
    var loading by mutableStateOf(false)
    var liveText by mutableStateOf("")
    var liveReason by mutableStateOf("")
    var liveMedia by mutableStateOf<List<JSONObject>>(emptyList())
    var liveSources by mutableStateOf<List<JSONObject>>(emptyList())
    var active by mutableStateOf(false)
    var retries by mutableStateOf(false)
    // User message shown while a run is in flight; it stays null for regenerate.
    var pendingUser by mutableStateOf<JSONObject?>(null)
    var target by mutableStateOf("")
    var pendingMode by mutableStateOf("")
    // Server id of the running generation. It stays empty until the generations POST returns,
    // which lets connect skip resubmitting on retry.
    var generation by mutableStateOf("")
    // Uses the model saved in appearance if the list still has it, otherwise the first listed
    // model, or null when the list is empty.
    fun preferredModel(): String? =
        models.firstOrNull { it.string("id") == appearance.model }?.string("id")
            ?: models.firstOrNull()?.string("id")
    // Unknown ids are ignored. OpenAI models, detected by source or a gpt- prefix, lose "max".
    // Reselecting the same model keeps an allowed effort, after first turning max into xhigh.
    // Otherwise effort becomes default_effort if allowed, then medium, then the first level, then
    // empty. For example, a new model advertising [low, high] with no default gets low.
    fun selectModel(id: String) {
        val selected = models.firstOrNull { it.string("id") == id } ?: return
        val changed = model != id
        model = id
        val advertised = selected.optJSONArray("efforts")?.strings() ?: legacyEfforts
        val openai = selected.string("source") == "openai" || id.startsWith("gpt-", ignoreCase = true)
        efforts = if (openai) advertised.filterNot { it == "max" } else advertised
        // OpenAI GPT models have no "max"; keep the strongest level when the same model is selected again.
        if (!changed && openai && effort == "max" && "xhigh" in efforts) effort = "xhigh"
        if (!changed && effort in efforts) return
        effort = selected.string("default_effort").takeIf { it in efforts }
            ?: if ("medium" in efforts) "medium" else (efforts.firstOrNull() ?: "")
    }
    private var generationJob: Job? = null
    // Highest seq seen in the stream; it is passed back when the stream is reopened.
    private var lastSeq: Int = 0
    // Body of the current send, kept so retry() can reconnect with the same request_id.
    private var request: JSONObject? = null
    // Set when stop is pressed before a generation id exists.
    private var stopRequested = false
    // Incremented on login and logout; action drops errors from blocks launched under an older
    // value.
    internal var epoch = 0
    // Each select or history call takes a new ticket, and a reply applies only if its ticket is
    // still the latest. A slow older reply therefore cannot overwrite a newer one.
    internal var selectionTicket = 0
    internal var historyTicket = 0
    // Count of chats already loaded, used as the offset of the next appended page.
    internal var historyOffset = 0
    var retryMessage by mutableStateOf("")
        private set

    init {
        // With a stored token, models and history load as soon as the view model is created.
        if (token.isNotEmpty()) bootstrap()
    }

    // Cancellation is rethrown. Other exceptions reach handleError only if epoch still equals the
    // value captured at launch, so failures from before a login or logout stay silent.
    fun action(block: suspend () -> Unit) {
        val owner = epoch
        viewModelScope.launch {
            try { block() }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { if (owner == epoch) handleError(error) }
        }
    }
    fun notify(text: String) { notice = text }
    // The token is read back from the store after setEndpoint, so it takes whatever value the
    // store holds after the change.
    fun endpoint(url: String) { store.setEndpoint(url); endpoint = store.baseUrl; token = store.token; api = Api(endpoint, token) }
    // Raising epoch silences errors from actions started with the old credentials before bootstrap
    // reloads.
    fun login(value: String) { store.token = value; token = value; api = Api(endpoint, token); epoch += 1; bootstrap() }
    // The old api, the temporary chat id and the generation id are captured before anything is
    // cleared. The cleanup coroutine must use the old credentials after the state is reset, and
    // runCatching swallows its failures.
    fun logout() {
        val oldApi = api
        val temporaryId = if (temporary) chat?.string("id") else null
        val cancelled = generation
        epoch += 1
        generationJob?.cancel()
        // Cancel the running generation and drop the temporary chat with the old credentials.
        if (cancelled.isNotEmpty() || temporaryId != null) viewModelScope.launch {
            if (cancelled.isNotEmpty()) runCatching { oldApi.post("/v1/generations/$cancelled/cancel") }
            temporaryId?.let { id -> runCatching { oldApi.delete("/v1/chats/$id") } }
        }
        store.token = ""; token = ""; api = Api(endpoint); chats = emptyList(); model = ""
        models = emptyList()
        searchQuery = ""; loading = false
        // Bumping both tickets makes any selection or history reply still in flight discard
        // itself.
        selectionTicket += 1; historyTicket += 1; moreHistory = false; paging = false; historyOffset = 0
        clearChat()
    }
    // Models load in an action while history() starts at once in parallel, each using the api
    // current at call time. A found model sets its own efforts; with no models, effort levels fall
    // back to the legacy list.
    fun bootstrap() { val current = api; action {
        val result = current.get("/v1/models")
        models = items(result, "models"); legacyEfforts = result.optJSONArray("efforts")?.strings() ?: legacyEfforts
        model = preferredModel() ?: ""
        val selected = models.firstOrNull { it.string("id") == model }
        selected?.let { selectModel(model) }
        if (selected == null) efforts = legacyEfforts
    }; history() }
    fun history(query: String = searchQuery, append: Boolean = false) {
        // Appending needs another page and no page already loading. A fresh search is never
        // blocked and replaces any running one through the ticket.
        if (append && (!moreHistory || paging)) return
        val ticket = ++historyTicket
        val current = api; val offset = if (append) historyOffset else 0
        paging = true
        action {
            try {
                // The query is URL-encoded. Pages hold 80 chats and start at 0 for a new search or
                // at the number already loaded.
                val result = current.get("/v1/chats?q=${URLEncoder.encode(query, "UTF-8")}&limit=80&offset=$offset")
                if (ticket != historyTicket || current !== api) return@action
                val page = items(result, "items")
                chats = if (append) chats + page else page
                // The offset follows the list size; for example, two full pages give an offset of
                // 160 for the next request.
                historyOffset = chats.size
                moreHistory = result.optBoolean("has_more")
            } finally {
                // Only the latest request clears paging, so an outdated one that finishes late
                // cannot clear the flag during a newer load.
                if (ticket == historyTicket) paging = false
            }
        }
    }
    private fun clearDraft() { draftVersion += 1; draft = ""; attachments = emptyList(); quote = ""; editing = "" }
    fun clearEdit() { clearDraft() }
    // Resets every streamed and in-flight field, including request and generation, so a later
    // retry() has nothing to reconnect.
    private fun clearLive() {
        request = null; pendingMode = ""; pendingUser = null; target = ""; generation = ""; lastSeq = 0
        liveText = ""; liveReason = ""; liveSources = emptyList(); liveMedia = emptyList()
        active = false; retries = false; retryMessage = ""; stopRequested = false
    }
    internal fun clearChat() { chat = null; messages = emptyList(); temporary = false; search = false; imageMode = false; clearDraft(); clearLive() }
    // Deletes the open chat on the server only when it is temporary, without waiting and ignoring
    // errors; the caller resets local state.
    internal fun leaveTemporary() {
        val left = chat?.string("id") ?: return
        if (!temporary) return
        val current = api
        viewModelScope.launch { runCatching { current.delete("/v1/chats/$left") } }
    }
    // Does nothing while a run or a chat load is in progress; otherwise it leaves any temporary
    // chat and reapplies the preferred model.
    fun newChat(isTemporary: Boolean = false) { if (active || loading) return; leaveTemporary(); selectionTicket += 1; clearChat(); temporary = isTemporary; preferredModel()?.let(::selectModel) }
    // Blocked during a run and when the chat is already open. loading is set before the request,
    // which blocks send and newChat until the latest selection finishes.
    fun select(id: String) {
        if (active || id == chat?.string("id")) return
        val ticket = ++selectionTicket
        val current = api
        loading = true
        action {
            try {
                val result = current.get("/v1/chats/$id")
                if (ticket != selectionTicket || current !== api) return@action
                loadDetail(result)
            } finally {
                if (ticket == selectionTicket) loading = false
            }
        }
    }
    // getJSONObject throws when the reply has no chat; inside action that error reaches
    // handleError.
    internal fun loadDetail(result: JSONObject) {
        chat = result.getJSONObject("chat"); temporary = chat?.optBoolean("temporary") == true
        messages = items(result, "messages")
    }
    // The open chat is reloaded from the PATCH reply only if the reply has a chat and the edited
    // chat is still open; history refreshes either way.
    fun changeChat(id: String, body: JSONObject) { if (active) return; val current = api; action {
        val result = current.patch("/v1/chats/$id", body); if (result.has("chat") && chat?.string("id") == id) loadDetail(result); history()
    } }
    // If the deleted chat was open, newChat resets the screen; the active check here keeps newChat
    // from being skipped for a running generation.
    fun deleteChat(id: String) { if (active) return; val current = api; action { current.delete("/v1/chats/$id"); if (chat?.string("id") == id) newChat(); history() } }
    // Loads a sent message into the draft, with its attachments, and marks its id as being edited.
    fun edit(message: JSONObject) { draftVersion += 1; editing = message.string("id"); draft = message.string("content"); attachments = items(message, "attachments"); quote = "" }
    private val hasInput get() = draft.isNotBlank() || attachments.isNotEmpty()
    // Mode precedence is regenerate, then edit, then image, then send. target is the regenerated
    // or edited message id. Regenerate sends empty content and shows no pending user message.
    fun send(regenerate: String = "") {
        if (active || loading || model.isBlank() || (regenerate.isEmpty() && !hasInput)) return
        val mode = when { regenerate.isNotEmpty() -> "regenerate"; editing.isNotEmpty() -> "edit"; imageMode -> "image"; else -> "send" }
        clearLive(); active = true; pendingMode = mode
        target = regenerate.ifEmpty { editing }
        val content = if (regenerate.isBlank()) draft.trim() else ""
        val ids = attachments.map { it.string("id") }
        // request_id is a fresh UUID for each send. Retries reuse this body, and connect also
        // sends the id when it creates the chat.
        request = obj("request_id" to UUID.randomUUID().toString(), "mode" to mode,
            "content" to content, "model" to model, "effort" to effort,
            "search" to search, "attachment_ids" to JSONArray(ids), "quote" to quote).apply {
            if (target.isNotEmpty()) put("target_id", target)
        }
        if (mode != "regenerate") pendingUser = obj("role" to "user", "content" to content,
            "attachments" to JSONArray(attachments), "quote" to quote)
        connect()
    }
    // Reconnects only a run that is still active and has failed.
    fun retry() { if (active && retries) { connect() } }
    // A stream error takes precedence; otherwise the error field of the last stored message is
    // shown. Live state is cleared after loading, so the stored messages replace the streamed
    // preview.
    private fun acceptFinal(result: JSONObject, finalError: String = "") {
        loadDetail(result)
        val storedError = finalError.ifBlank { messages.lastOrNull()?.string("error").orEmpty() }
        clearLive(); if (storedError.isNotEmpty()) notice = Words.content(storedError); history()
    }

    // The answer may have been committed although the stream failed, so poll
    // the chat a few times for a new finished assistant message.
    private suspend fun recoverCommittedAnswer(owner: Api, chatId: String): Boolean {
        // Nothing can be recovered without a created generation and a chat id.
        if (generation.isEmpty() || chatId.isEmpty()) return false
        // Ids known before the run, so an older assistant message is not taken for the new answer.
        val beforeIds = messages.map { it.string("id") }.toHashSet()
        // Three attempts with waits of 0, 450 and 900 ms. 401 and 403 escape to the caller, and
        // other errors count as a failed attempt.
        repeat(3) { attempt ->
            if (attempt > 0) delay(450L * attempt)
            try {
                val result = owner.get("/v1/chats/$chatId")
                val answer = items(result, "messages").lastOrNull()
                // Only a new last message from the assistant in a finished status counts as the
                // committed answer.
                if (answer != null && answer.string("role") == "assistant" && answer.string("id") !in beforeIds &&
                    answer.string("status") in setOf("completed", "failed", "cancelled")) {
                    acceptFinal(result)
                    return true
                }
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) {
                if (error is ApiError && error.status in setOf(401, 403)) throw error
            }
        }
        return false
    }

    // Drops a failed live run and reloads the chat as the server stored it.
    fun leaveDisconnectedRun() {
        // Acts only on a run that failed and is waiting for retry.
        if (!retries) return
        // Cancelling and clearing first removes the streamed preview and the pending message
        // before the reload.
        generationJob?.cancel(); clearLive()
        val left = chat?.string("id") ?: return
        action {
            val result = api.get("/v1/chats/$left")
            loadDetail(result)
        }
        history()
    }

    // Work already done is reused: an existing chat and generation are kept, so a retry only
    // reopens the stream from lastSeq.
    private fun connect() {
        val body = request ?: return
        val current = api
        retries = false; retryMessage = ""
        generationJob = viewModelScope.launch {
            // Cancellation or account switching intentionally unwinds this
            // coroutine; report and retry only genuine transport/server errors.
            var chatId = ""; var phase = tr("创建会话")
            try {
                val existing = chat
                // Without an open chat, one is created with the request's request_id and the reply
                // is stored as chat.
                chatId = if (existing != null) existing.string("id") else run {
                    val result = current.post("/v1/chats", obj("temporary" to temporary,
                        "request_id" to body.getString("request_id")))
                    chat = result; result.string("id")
                }
                // The message is submitted only once. Success clears the draft, and a retry skips
                // this step because generation is set.
                if (generation.isEmpty()) {
                    phase = tr("提交消息")
                    val result = current.post("/v1/chats/$chatId/generations", body)
                    generation = result.getString("id"); clearDraft()
                }
                // A stop pressed before the generation id existed is sent here.
                if (stopRequested) current.post("/v1/generations/$generation/cancel")
                var finalError = ""
                phase = tr("接收回复")
                current.stream(generation, lastSeq) { event ->
                    lastSeq = maxOf(lastSeq, event.optInt("seq"))
                    when (event.string("type")) {
                        "sources" -> liveSources = items(event, "sources")
                        "reasoning" -> liveReason += event.string("text")
                        "delta" -> liveText += event.string("text")
                        "error" -> finalError = event.string("text").ifBlank { tr("生成失败") }
                        "media" -> event.optJSONObject("attachment")?.let { liveMedia = liveMedia + it }
                    }
                }
                // After the stream ends, the stored chat replaces the live text.
                phase = tr("同步回复")
                val result = current.get("/v1/chats/$chatId")
                acceptFinal(result, finalError)
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // An account switch during the run drops the error silently.
                if (current !== api) return@launch
                Log.w("solmeDex", "Conversation phase=$phase, seq=$lastSeq, error=${error.javaClass.simpleName}")
                // Credential failures cannot be recovered by reconnecting or
                // inspecting chat history.
                if (error is ApiError && error.status in setOf(401, 403)) { clearLive(); handleError(error); return@launch }
                // The service may finish the answer even though the stream
                // dropped. Reconcile committed content before asking the user
                // to retry so a valid response is not shown as a local failure.
                try { if (recoverCommittedAnswer(current, chatId)) return@launch }
                catch (recoveryError: ApiError) { clearLive(); handleError(recoveryError); return@launch }
                // Client errors other than a timeout end the run; anything else
                // keeps the progress so the user can retry.
                if (error is ApiError && error.status in 400..499 && error.status != 408) clearLive()
                else { retries = true; retryMessage = tr("{0}失败，已保留当前进度", phase) }
                // Reported in both cases; for example, a 422 ends the run, while a 408 or 503
                // keeps it retryable.
                handleError(error)
            }
        }
    }
    // Without a generation id only the flag is set, and connect sends the cancel once it has the
    // id. With an id the cancel is posted directly. Either way a failed run reconnects so the
    // stream can deliver the final state.
    fun stop() { val gid = generation; if (gid.isEmpty()) { stopRequested = true; if (retries) { retry() }; return }
        action { api.post("/v1/generations/$gid/cancel"); if (retries) retry() } }
    // A 401 while logged in logs out and shows its own notice. Other errors show at most 500
    // characters of their message, or a generic text when there is none.
    internal fun handleError(error: Throwable) {
        if (error is CancellationException) throw error
        if (error is ApiError && error.status == 401 && token.isNotEmpty()) { logout(); notice = tr("登录已过期，请重新登录"); return }
        notice = error.message?.take(500) ?: tr("连接失败，请重试")
    }
}
