/*
 * Stand-in for the solmeDex app's backend, in memory, for tests, the start example and a person's manual runs
 * (run stubs.BackendKt; first argument the port, default 8000). A small JDK HttpServer keeps users, sessions,
 * chats, files, tickets and content for one start(). Nothing here is the real service:
 *  - the LLM is a plain stand-in: reasoning and reply are computed from the request (they echo the user's text and
 *    name the model, effort, quote and attachments); search mode builds sources from the query; image mode draws
 *    a PNG whose size and colours follow the prompt;
 *  - mail is a stand-in: codes are printed on the console ("[mail] ...") and kept in an outbox (lastCode);
 *  - speech (a quiet WAV tone, 60 ms per character) and transcription (a sentence naming the upload) are computed;
 *  - the activation code check stands for a licence server and always refuses, so no account is ever activated.
 * Uses only the JDK, org.json (Android's, from Robolectric's android-all jar) and PDFBox 3 (via BackendMedia.kt).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock
import kotlin.math.ceil
import kotlin.math.max

/**
 * Serves an in-memory imitation of the app's HTTP API on 127.0.0.1. handle() checks the bearer
 * token against sessions (except under auth and updates), matches the path to the routes
 * registered in init ("*" segments become arguments), and turns a Fail into a JSON detail with its
 * status. Locked routes read the body first, then run under the one lock that guards all state. A
 * generation stores a Gen and hands its planned events to a worker, which appends them with seq
 * numbers and signals `changed`; the events route waits on that and streams them until finish()
 * ends the generation.
 */
class Backend(private val port: Int = 0) {
    companion object {
        // Every `detail` text (zh-CN) this stand-in can send, with its status; a translation table must hold them all.
        const val SESSION_EXPIRED = "登录已过期，请重新登录"     // 401: no or unknown token
        const val NOT_FOUND = "请求的资源不存在"                 // 404: path, chat, message, file, ticket, release
        const val BAD_METHOD = "不支持的请求方法"                 // 405
        const val BAD_JSON = "请求格式错误"                      // 400: body is not a JSON object
        const val BAD_PARAMS = "请求参数无效"                    // 400: field missing/out of range, bad mode/target
        const val BAD_EMAIL = "请输入有效的邮箱地址"              // 400
        const val NOT_REGISTERED = "该邮箱尚未注册"               // 404: login/reset code, login-code, reset
        const val ALREADY_REGISTERED = "该邮箱已注册"             // 409: register code, register
        const val WRONG_LOGIN = "邮箱或密码错误"                  // 401: /auth/login
        const val WRONG_CODE = "验证码错误或已过期"                // 400
        const val PASSWORD_LENGTH = "密码长度需为 8-128 位"        // 400
        const val BAD_INVITE = "邀请码无效"                      // 400
        const val WRONG_OLD_PASSWORD = "当前密码错误"              // 400: /me/password
        const val REDEEM_REFUSED = "激活码无效或已被使用"            // 400: /me/redeem, always
        const val NOT_ACTIVATED = "请先兑换激活码后再提交工单"        // 403: POST /me/tickets, always
        const val EMPTY_MESSAGE = "消息内容不能为空"               // 400
        const val BAD_ATTACHMENT = "附件不存在或已过期"              // 400
        const val BUSY = "当前会话正在生成回复，请稍后再试"            // 409
        const val TOO_LARGE = "单个附件最大为 12 MB"               // 413
        const val NO_FILE = "请选择要上传的文件"                   // 400: multipart without a "file" part
        const val UNKNOWN_MODEL = "上游服务返回 HTTP 404，请检查模型、权限及服务额度" // `error` event and message error
        const val GENERATION_FAILED = "生成失败"                  // `error` event if the stand-in itself breaks
        const val SERVER_ERROR = "服务器内部错误"                  // 500
        val MESSAGES = listOf(SESSION_EXPIRED, NOT_FOUND, BAD_METHOD, BAD_JSON, BAD_PARAMS, BAD_EMAIL, NOT_REGISTERED,
            ALREADY_REGISTERED, WRONG_LOGIN, WRONG_CODE, PASSWORD_LENGTH, BAD_INVITE, WRONG_OLD_PASSWORD, REDEEM_REFUSED,
            NOT_ACTIVATED, EMPTY_MESSAGE, BAD_ATTACHMENT, BUSY, TOO_LARGE, NO_FILE, UNKNOWN_MODEL, GENERATION_FAILED, SERVER_ERROR)

        const val UPLOAD_LIMIT = 12 * 1024 * 1024
        const val DEFAULT_TITLE = "新对话"
        val EFFORTS = listOf("low", "medium", "high")
        /** GET /v1/models. Models reason unless "reasoning" is false; billing uses the factors, else the multiplier. */
        val MODELS: List<JSONObject> = listOf(
            obj("id" to "gpt-5", "source" to "openai", "efforts" to JSONArray(listOf("low", "medium", "high", "xhigh", "max")),
                "default_effort" to "medium", "input_factor" to 1.25, "output_factor" to 10),
            obj("id" to "deepseek-chat", "source" to "deepseek", "input_factor" to 0.5, "output_factor" to 2),
            obj("id" to "kimi-k2", "source" to "moonshot", "reasoning" to false, "multiplier" to 1.5),
            obj("id" to "gemini-2.5-pro", "source" to "gemini", "efforts" to JSONArray(listOf("none", "low", "high")),
                "default_effort" to "high", "multiplier" to 2))
        private val PRESETS = listOf(obj("title" to "简洁回答", "instructions" to "回答尽量简短，先给结论。"),
            obj("title" to "详细讲解", "instructions" to "分步骤详细解释，并给出例子。"))
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }
    }

    // --- state, all guarded by `lock` ---
    private class User(val id: Long, val email: String, var passHash: String, val salt: String, val inviteCode: String) {
        var nickname = email.substringBefore('@'); var avatar: ByteArray? = null
        var instructions = ""; var systemPrompt = ""; var memoryEnabled = true; val memories = mutableListOf<String>()
        val activated get() = false // only the licence server could activate, and it always refuses
    }
    private class Stored(val id: String, val owner: String, val name: String, val mime: String, val bytes: ByteArray) {
        fun json() = obj("id" to id, "name" to name, "mime" to mime, "size" to bytes.size)
    }
    private class Msg(val id: String, val role: String, var content: String, val attachments: MutableList<JSONObject>,
                      val quote: String, val model: String) {
        var reasoning = ""; var thinkingMs = 0L; var status = "completed"; var error = ""
        var billing: JSONObject? = null; var sources = listOf<JSONObject>()
    }
    /** A chat is a chain of turns; each version of a turn holds a user message, its reply and the turns after it. */
    private class Version(val user: Msg, val reply: Msg) { var next: Turn? = null }
    private class Turn { val versions = mutableListOf<Version>(); var selected = 0 }
    private class Chat(val id: String, val owner: String, val temporary: Boolean, var updatedAt: OffsetDateTime) {
        var title = DEFAULT_TITLE; var named = false; var pinned = false; var first: Turn? = null; var running: Gen? = null
        /** The shown path: the selected version of each turn. */
        fun path(): List<Pair<Turn, Version>> {
            val out = mutableListOf<Pair<Turn, Version>>(); var t = first
            while (t != null) { val v = t.versions[t.selected]; out += t to v; t = v.next }
            return out
        }
        fun allMessages(): List<Msg> = mutableListOf<Msg>().also { out ->
            fun walk(t: Turn?) { t?.versions?.forEach { out += it.user; out += it.reply; walk(it.next) } }
            walk(first)
        }
        /** (turn, version index) from the first turn down to the version [hit] accepts, or null. */
        fun locate(hit: (Version) -> Boolean): List<Pair<Turn, Int>>? {
            fun walk(t: Turn?): List<Pair<Turn, Int>>? {
                t?.versions?.forEachIndexed { i, v ->
                    if (hit(v)) return listOf(t to i)
                    walk(v.next)?.let { return listOf(t to i) + it }
                }
                return null
            }
            return walk(first)
        }
    }
    private class Gen(val id: String, val owner: String, val chat: Chat, val reply: Msg, val prompt: String, val input: Int) {
        val events = mutableListOf<JSONObject>(); var ended = false
    }
    private class Ticket(val id: Long, val owner: String, val title: String, val text: String, val shot: ByteArray?,
                         val at: OffsetDateTime) { var status = "pending"; val replies = mutableListOf<Pair<String, OffsetDateTime>>() }
    private class Content(val kind: String, val lang: String, val category: String, val title: String, val body: String, val at: OffsetDateTime)
    private class Announcement(val id: Long, val lang: String, val title: String, val body: String)
    private class Release(val json: JSONObject, val code: Long, val served: ByteArray)
    private class Fail(val status: Int, val detail: String) : Exception(detail)
    private class Raw(val mime: String, val bytes: ByteArray)
    /** Thrown out of the handler so the JDK server drops the socket before the last chunk: the client's read fails. */
    private class Dropped : IOException("stream dropped on purpose")

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()                     // token -> e-mail
    private val codes = HashMap<String, Pair<String, Long>>()            // "email|purpose" -> code, expiry
    private val outbox = mutableListOf<Pair<String, String>>()            // e-mail, code
    private val chats = LinkedHashMap<String, Chat>()
    private val gens = HashMap<String, Gen>()
    private val requests = HashMap<String, String>()                     // "kind|email|request_id" -> id
    private val files = HashMap<String, Stored>()
    private val tickets = LinkedHashMap<Long, Ticket>()
    private val contents = mutableListOf<Content>()
    private val announcements = mutableListOf<Announcement>()
    private val reads = HashSet<String>()                                // "email|announcement"
    private val claims = HashMap<String, String>()                       // "email|announcement" -> latest claim id
    private var release: Release? = null
    private val counter = AtomicLong()
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also(random::nextBytes)
    @Volatile private var stopped = false
    private var server: HttpServer? = null
    private val http = Executors.newCachedThreadPool { Thread(it, "backend-http").apply { isDaemon = true } }
    private val workers = Executors.newCachedThreadPool { Thread(it, "backend-gen").apply { isDaemon = true } }

    /** Pause before each generated event (sources, reasoning and delta chunks, media). */
    @Volatile var eventDelayMs = 40L
    /** When set, the next events request sends that many events and then breaks its connection; then it resets. */
    @Volatile var dropStreamAfter: Int? = null

    fun start(): Backend {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64).apply {
            createContext("/") { handle(it) }; executor = http; start()
        }
        return this
    }
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}"
    fun stop() {
        stopped = true; lock.withLock { changed.signalAll() }
        server?.stop(0); workers.shutdownNow(); http.shutdownNow()
    }

    // --- host / operator side ---
    /** The last code "mailed" to [email], or null. */
    fun lastCode(email: String): String? = lock.withLock { outbox.lastOrNull { it.first == norm(email) }?.second }
    /** Makes an account without mail; returns a session token. */
    fun createUser(email: String, password: String, nickname: String = ""): String = lock.withLock {
        issue(newUser(norm(email), password).also { if (nickname.isNotBlank()) it.nickname = nickname })
    }
    fun addMemory(email: String, text: String): Unit = lock.withLock { user(email).memories += text }
    /** A chat holding one question and one answer, updated at [updatedAt]. */
    fun seedChat(email: String, title: String, updatedAt: OffsetDateTime): String = lock.withLock {
        val ch = Chat(id("c"), user(email).email, false, updatedAt).apply { this.title = title; named = true }
        val model = MODELS[0].getString("id")
        val ask = Msg(id("m"), "user", "关于「$title」的问题", mutableListOf(), "", "")
        val answer = Msg(id("m"), "assistant", "这是为「$title」预置的回答（$model）。", mutableListOf(), "", model)
        answer.billing = billing(answer, ask.content.length + 16)
        ch.first = Turn().apply { versions += Version(ask, answer) }
        chats[ch.id] = ch; ch.id
    }
    fun setUpdatedAt(chatId: String, at: OffsetDateTime): Unit = lock.withLock { chats.getValue(chatId).updatedAt = at }
    fun openTicket(email: String, title: String, description: String, screenshot: ByteArray? = null): Long = lock.withLock {
        Ticket(counter.incrementAndGet(), user(email).email, title, description, screenshot, now()).also { tickets[it.id] = it }.id
    }
    /** Adds an operator reply; the ticket becomes "replied". */
    fun replyTicket(id: Long, body: String): Unit = lock.withLock {
        tickets.getValue(id).apply { replies += body to now(); status = "replied" }
    }
    /** [kind] is "qa" (help centre) or "announcements" (the board). */
    fun publishContent(kind: String, lang: String, category: String, title: String, body: String): Unit = lock.withLock {
        require(kind == "qa" || kind == "announcements") { "kind must be qa or announcements" }
        contents += Content(kind, lang, category, title, body, now())
    }
    /** An announcement for the pop-up (POST /me/announcements/next). */
    fun publishAnnouncement(lang: String, title: String, body: String): Long = lock.withLock {
        Announcement(counter.incrementAndGet(), lang, title, body).also { announcements += it }.id
    }
    fun hasRead(email: String, id: Long): Boolean = lock.withLock { "${norm(email)}|$id" in reads }
    /** Invalidates every claim id issued so far: a read carrying one answers {ok:false}. */
    fun expireClaims(): Unit = lock.withLock { claims.clear() }
    fun publishRelease(code: Long, name: String, notes: String, apk: ByteArray, packageName: String = "com.solmedex.app",
                       served: ByteArray = apk): Unit = lock.withLock {
        release = Release(obj("versionCode" to code, "packageName" to packageName, "versionName" to name, "size" to apk.size,
            "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(apk)), "notes" to notes), code, served)
    }

    // --- HTTP plumbing ---
    private inner class Call(val ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        var email = ""
        val body: JSONObject by lazy {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { throw Fail(400, BAD_JSON) }
        }
        val user: User get() = users[email] ?: throw Fail(401, SESSION_EXPIRED)
    }
    private class Route(val method: String, val pattern: List<String>, val locked: Boolean, val run: (Call, List<String>) -> Any)
    private val routes = mutableListOf<Route>()
    /** A route; unless [locked] is false it runs under the state lock with its JSON body already read. */
    private fun on(method: String, pattern: String, locked: Boolean = true, run: (Call, List<String>) -> Any) {
        routes += Route(method, pattern.split('/'), locked, run)
    }

    private fun handle(ex: HttpExchange) {
        var dropped = false
        try {
            val segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { dec(it, path = true) }
            val c = Call(ex)
            if (segments.firstOrNull() != "auth" && segments.firstOrNull() != "updates") {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
                c.email = lock.withLock { sessions[token]?.takeIf { it in users } } ?: throw Fail(401, SESSION_EXPIRED)
            }
            val matches = routes.mapNotNull { r ->
                if (r.pattern.size != segments.size) return@mapNotNull null
                val args = mutableListOf<String>()
                for ((p, s) in r.pattern.zip(segments)) if (p == "*") args += s else if (p != s) return@mapNotNull null
                r to args
            }
            if (matches.isEmpty()) throw Fail(404, NOT_FOUND)
            val (route, args) = matches.firstOrNull { it.first.method == ex.requestMethod.uppercase() } ?: throw Fail(405, BAD_METHOD)
            val result = if (route.locked) { c.body; lock.withLock { route.run(c, args) } } else route.run(c, args)
            when (result) {
                is JSONObject -> send(ex, 200, JSON_TYPE, result.toString().toByteArray())
                is Raw -> send(ex, 200, result.mime, result.bytes)
            }
        } catch (f: Fail) {
            runCatching { send(ex, f.status, JSON_TYPE, obj("detail" to f.detail).toString().toByteArray()) }
        } catch (e: Dropped) {
            dropped = true; throw e
        } catch (e: IOException) { // the client went away
        } catch (e: InterruptedException) { // stop() while streaming
        } catch (e: Exception) {
            System.err.println("[backend] ${ex.requestMethod} ${ex.requestURI}: $e")
            runCatching { send(ex, 500, JSON_TYPE, obj("detail" to SERVER_ERROR).toString().toByteArray()) }
        } finally {
            if (!dropped) runCatching { ex.close() }
        }
    }
    private fun send(ex: HttpExchange, status: Int, mime: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", mime)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    init {
        on("POST", "auth/code") { c, _ -> sendCode(c) }
        on("POST", "auth/login") { c, _ ->
            val u = users[formEmail(c)]?.takeIf { hash(it.salt, c.body.optString("password")) == it.passHash }
            obj("token" to issue(u ?: throw Fail(401, WRONG_LOGIN)))
        }
        on("POST", "auth/login-code") { c, _ ->
            val u = users[formEmail(c)] ?: throw Fail(404, NOT_REGISTERED)
            useCode(u.email, "login", c.body.optString("code")); obj("token" to issue(u))
        }
        on("POST", "auth/register") { c, _ -> register(c) }
        on("POST", "auth/reset") { c, _ ->
            val u = users[formEmail(c)] ?: throw Fail(404, NOT_REGISTERED)
            val password = checkPassword(c.body.optString("password"))
            useCode(u.email, "reset", c.body.optString("code"))
            u.passHash = hash(u.salt, password); sessions.values.removeAll { it == u.email }
            obj("ok" to true)
        }
        on("GET", "updates/android/*") { _, a ->
            val r = release ?: throw Fail(404, NOT_FOUND)
            when (a[0]) {
                "latest.json" -> r.json
                "solmeDex-${r.code}.apk" -> Raw("application/vnd.android.package-archive", r.served)
                else -> throw Fail(404, NOT_FOUND)
            }
        }
        on("GET", "me") { c, _ -> me(c.user) }
        on("GET", "me/avatar") { c, _ -> Raw("image/jpeg", c.user.avatar ?: throw Fail(404, NOT_FOUND)) }
        on("PATCH", "me/profile") { c, _ -> profile(c) }
        on("POST", "me/password") { c, _ ->
            val b = c.body; val u = c.user
            if (hash(u.salt, b.optString("old_password")) != u.passHash) throw Fail(400, WRONG_OLD_PASSWORD)
            u.passHash = hash(u.salt, checkPassword(b.optString("new_password")))
            sessions.values.removeAll { it == u.email } // older sessions end; the new token is the only one
            obj("token" to issue(u))
        }
        on("POST", "me/redeem") { _, _ -> throw Fail(400, REDEEM_REFUSED) } // the licence server refuses every code
        on("GET", "me/tickets") { c, _ ->
            obj("items" to JSONArray(tickets.values.filter { it.owner == c.email }.sortedByDescending { it.id }
                .map { obj("id" to it.id, "title" to it.title, "status" to it.status, "created_at" to ISO.format(it.at)) }))
        }
        // Submitting needs an activated account; only the licence server could activate one and it always refuses,
        // so this always answers 403. Tickets come from openTicket (the operator side).
        on("POST", "me/tickets") { _, _ -> throw Fail(403, NOT_ACTIVATED) }
        on("GET", "me/tickets/*") { c, a ->
            val t = ticket(c, a[0])
            obj("id" to t.id, "title" to t.title, "description" to t.text, "status" to t.status, "has_screenshot" to (t.shot != null),
                "created_at" to ISO.format(t.at),
                "replies" to JSONArray(t.replies.map { obj("body" to it.first, "created_at" to ISO.format(it.second)) }))
        }
        on("GET", "me/tickets/*/image") { c, a ->
            val shot = ticket(c, a[0]).shot ?: throw Fail(404, NOT_FOUND)
            Raw(if (shot.size > 3 && shot[1] == 'P'.code.toByte()) "image/png" else "image/jpeg", shot)
        }
        on("GET", "me/content/*") { c, a ->
            if (a[0] != "qa" && a[0] != "announcements") throw Fail(404, NOT_FOUND)
            val lang = c.query["lang"] ?: "zh-CN"
            obj("items" to JSONArray(contents.filter { it.kind == a[0] && it.lang == lang }.map {
                obj("category" to it.category, "title" to it.title, "body" to it.body, "updated_at" to ISO.format(it.at))
            }))
        }
        on("POST", "me/announcements/next") { c, _ ->
            val lang = c.query["lang"] ?: "zh-CN"
            announcements.firstOrNull { it.lang == lang && "${c.email}|${it.id}" !in reads }?.let { a ->
                val claim = hex(ByteArray(12).also(random::nextBytes)).also { claims["${c.email}|${a.id}"] = it }
                obj("item" to obj("id" to a.id, "title" to a.title, "body" to a.body, "claim_id" to claim))
            } ?: obj("item" to null)
        }
        on("POST", "me/announcements/*/read") { c, a ->
            // Recorded when the claim is the latest one issued to this user for this item, or when none is given.
            val key = "${c.email}|${a[0]}"; val claim = c.query["claim_id"]
            val ok = announcements.any { it.id.toString() == a[0] } && (claim == null || claims[key] == claim)
            if (ok) reads += key
            obj("ok" to ok)
        }
        on("GET", "v1/preferences") { c, _ -> prefs(c.user) }
        on("PATCH", "v1/preferences") { c, _ ->
            val b = c.body; val u = c.user
            if (b.has("instructions")) u.instructions = b.optString("instructions").take(8_000)
            if (b.has("system_prompt")) u.systemPrompt = b.optString("system_prompt").take(8_000)
            if (b.has("memory_enabled")) u.memoryEnabled = b.optBoolean("memory_enabled")
            if (b.has("memories")) { // the kept list: memories not in it go; none are added here
                val kept = b.optJSONArray("memories") ?: throw Fail(400, BAD_PARAMS)
                val keep = (0 until kept.length()).map { kept.optString(it) }.toSet()
                u.memories.retainAll { it in keep }
            }
            prefs(u)
        }
        on("GET", "v1/models") { _, _ -> obj("models" to JSONArray(MODELS), "efforts" to JSONArray(EFFORTS)) }
        on("GET", "v1/chats") { c, _ -> listChats(c) }
        on("POST", "v1/chats") { c, _ ->
            val key = "chat|${c.email}|${c.body.optString("request_id")}"
            requests[key]?.let(chats::get)?.let { return@on chatJson(it) }
            val ch = Chat(id("c"), c.email, c.body.optBoolean("temporary"), now()).also { chats[it.id] = it }
            if (c.body.optString("request_id").isNotEmpty()) requests[key] = ch.id
            chatJson(ch)
        }
        on("GET", "v1/chats/*") { c, a -> detail(chat(c, a[0])) }
        on("PATCH", "v1/chats/*") { c, a -> changeChat(c, chat(c, a[0])) }
        on("DELETE", "v1/chats/*") { c, a ->
            val ch = chat(c, a[0]); ch.running?.let { finish(it, "cancelled") }; chats.remove(ch.id); obj("ok" to true)
        }
        on("GET", "v1/chats/*/markdown") { c, a -> obj("markdown" to markdown(chat(c, a[0]))) }
        on("POST", "v1/chats/*/generations") { c, a -> generate(c, chat(c, a[0])) }
        on("POST", "v1/chats/*/messages/*/pdf", locked = false) { c, a -> messagePdf(c, a[0], a[1]) }
        on("GET", "v1/generations/*/events", locked = false) { c, a -> events(c, a[0]) }
        on("POST", "v1/generations/*/cancel") { c, a ->
            finish(gens[a[0]]?.takeIf { it.owner == c.email } ?: throw Fail(404, NOT_FOUND), "cancelled"); obj("ok" to true)
        }
        on("POST", "v1/uploads", locked = false) { c, _ ->
            val (name, mime, data) = filePart(c); lock.withLock { store(c.email, name, mime, data).json() }
        }
        on("GET", "v1/files/*") { c, a ->
            val f = files[a[0]]?.takeIf { it.owner == c.email } ?: throw Fail(404, NOT_FOUND); Raw(f.mime, f.bytes)
        }
        on("GET", "v1/export", locked = false) { c, _ -> Raw("application/zip", export(c)) }
        on("POST", "v1/audio/transcriptions", locked = false) { c, _ ->
            val (name, mime, data) = filePart(c)
            obj("text" to "（转写替身）收到音频「$name」，类型 $mime，大小 ${data.size} 字节。")
        }
        on("POST", "v1/audio/speech", locked = false) { c, _ ->
            val text = c.body.optString("text").trim()
            if (text.isEmpty() || text.length > 20_000) throw Fail(400, BAD_PARAMS)
            Raw("audio/wav", BackendMedia.wav(text))
        }
    }

    // --- accounts ---
    private fun norm(email: String) = email.trim().lowercase()
    private fun user(email: String) = users[norm(email)] ?: throw IllegalArgumentException("no user $email")
    private fun formEmail(c: Call) = norm(c.body.optString("email")).also { if (!EMAIL.matches(it)) throw Fail(400, BAD_EMAIL) }
    private fun checkPassword(p: String) = p.also { if (p.length !in 8..128) throw Fail(400, PASSWORD_LENGTH) }
    private fun hash(salt: String, password: String) = hex(MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()))
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun newUser(email: String, password: String): User {
        if (email in users) throw Fail(409, ALREADY_REGISTERED)
        val salt = hex(ByteArray(8).also(random::nextBytes))
        val invite = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        return User(counter.incrementAndGet(), email, hash(salt, password), salt, invite).also { users[email] = it }
    }
    /** header.claims.signature; the claims (base64url, no padding) hold "sub" = the e-mail. Valid while the session exists. */
    private fun issue(u: User): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray())
        val body = enc.encodeToString(obj("sub" to u.email, "uid" to u.id, "iat" to System.currentTimeMillis() / 1000,
            "jti" to hex(ByteArray(8).also(random::nextBytes))).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return "$head.$body.${enc.encodeToString(mac.doFinal("$head.$body".toByteArray()))}".also { sessions[it] = u.email }
    }
    private fun useCode(email: String, purpose: String, code: String) {
        val (expected, until) = codes["$email|$purpose"] ?: throw Fail(400, WRONG_CODE)
        if (expected != code.trim() || System.currentTimeMillis() > until) throw Fail(400, WRONG_CODE)
        codes.remove("$email|$purpose")
    }
    private fun sendCode(c: Call): JSONObject {
        val email = formEmail(c); val purpose = c.body.optString("purpose")
        when (purpose) {
            "register" -> if (email in users) throw Fail(409, ALREADY_REGISTERED)
            "login", "reset" -> if (email !in users) throw Fail(404, NOT_REGISTERED)
            else -> throw Fail(400, BAD_PARAMS)
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$email|$purpose"] = code to System.currentTimeMillis() + 10 * 60_000
        outbox += email to code
        println("[mail] to $email: code $code ($purpose)")
        return obj("ok" to true)
    }
    private fun register(c: Call): JSONObject {
        val email = formEmail(c); val b = c.body; val invite = b.optString("invite_code").trim()
        if (email in users) throw Fail(409, ALREADY_REGISTERED)
        val password = checkPassword(b.optString("password"))
        if (invite.isNotEmpty() && users.values.none { it.inviteCode.equals(invite, true) }) throw Fail(400, BAD_INVITE)
        useCode(email, "register", b.optString("code")) // the code is spent only when everything else is right
        return obj("token" to issue(newUser(email, password)))
    }
    private fun me(u: User) = obj("email" to u.email, "nickname" to u.nickname, "has_avatar" to (u.avatar != null),
        "activated" to u.activated, "invite_code" to u.inviteCode)
    private fun profile(c: Call): JSONObject {
        val b = c.body; val u = c.user
        if (b.has("nickname")) {
            val nick = b.optString("nickname").trim().also { if (it.length > 60) throw Fail(400, BAD_PARAMS) }
            u.nickname = nick.ifEmpty { u.email.substringBefore('@') }
        }
        val picture = if (b.has("avatar_base64")) b.optString("avatar_base64") else return me(u)
        u.avatar = if (picture.isEmpty()) null else base64(picture)
        return me(u)
    }
    private fun base64(text: String): ByteArray = runCatching { Base64.getMimeDecoder().decode(text) }.getOrNull()
        ?.takeIf { it.isNotEmpty() && it.size <= 3_000_000 } ?: throw Fail(400, BAD_PARAMS)
    private fun ticket(c: Call, id: String) = tickets[id.toLongOrNull()]?.takeIf { it.owner == c.email } ?: throw Fail(404, NOT_FOUND)
    private fun prefs(u: User) = obj("instructions" to u.instructions, "system_prompt" to u.systemPrompt,
        "memory_enabled" to u.memoryEnabled, "memories" to JSONArray(u.memories), "presets" to JSONArray(PRESETS))

    // --- chats ---
    private fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS)
    private fun id(prefix: String) = prefix + counter.incrementAndGet()
    private fun chat(c: Call, id: String) = chats[id]?.takeIf { it.owner == c.email } ?: throw Fail(404, NOT_FOUND)
    private fun chatJson(ch: Chat) = obj("id" to ch.id, "title" to ch.title, "pinned" to ch.pinned,
        "temporary" to ch.temporary, "updated_at" to ISO.format(ch.updatedAt))
    private fun msgJson(m: Msg, t: Turn) = obj("id" to m.id, "role" to m.role, "content" to m.content,
        "attachments" to JSONArray(m.attachments), "quote" to m.quote, "model" to m.model, "reasoning_summary" to m.reasoning,
        "thinking_ms" to m.thinkingMs, "status" to m.status, "error" to m.error, "billing" to m.billing,
        "sources" to JSONArray(m.sources), "versions" to JSONArray(t.versions.map { if (m.role == "user") it.user.id else it.reply.id }),
        "version_index" to t.selected)
    private fun detail(ch: Chat) = obj("chat" to chatJson(ch),
        "messages" to JSONArray(ch.path().flatMap { (t, v) -> listOf(msgJson(v.user, t), msgJson(v.reply, t)) }))
    private fun listChats(c: Call): JSONObject {
        val q = c.query["q"].orEmpty().trim()
        val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val offset = (c.query["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val all = chats.values.filter { it.owner == c.email && !it.temporary }
            .filter { ch -> q.isEmpty() || ch.title.contains(q, true) || ch.allMessages().any { it.content.contains(q, true) } }
            .sortedWith(compareByDescending<Chat> { it.pinned }.thenByDescending { it.updatedAt.toInstant() }
                .thenByDescending { it.id.drop(1).toLong() })
        return obj("items" to JSONArray(all.drop(offset).take(limit).map(::chatJson)), "has_more" to (offset + limit < all.size))
    }
    private fun changeChat(c: Call, ch: Chat): JSONObject {
        val b = c.body
        val title = if (b.has("title")) b.optString("title").trim().also { if (it.isEmpty() || it.length > 120) throw Fail(400, BAD_PARAMS) } else null
        if (b.has("selected_message_id")) { // selects the version holding that message, and the versions leading to it
            val id = b.optString("selected_message_id")
            if (ch.running != null) throw Fail(409, BUSY)
            val chain = ch.locate { it.user.id == id || it.reply.id == id } ?: throw Fail(404, NOT_FOUND)
            chain.forEach { (turn, index) -> turn.selected = index }
        }
        if (title != null) { ch.title = title; ch.named = true }
        if (b.has("pinned")) ch.pinned = b.optBoolean("pinned")
        return detail(ch)
    }

    // --- generations ---
    private fun generate(c: Call, ch: Chat): JSONObject {
        val b = c.body; val u = c.user
        val mode = b.optString("mode", "send"); val content = b.optString("content").trim(); val target = b.optString("target_id")
        val key = "gen|${u.email}|${b.optString("request_id")}"
        if (b.optString("request_id").isNotEmpty()) requests[key]?.let { return obj("id" to it) }
        if (ch.running != null) throw Fail(409, BUSY)
        val ids = b.optJSONArray("attachment_ids")?.let { a -> (0 until a.length()).map(a::optString) }.orEmpty()
        val attachments = ids.map { (files[it]?.takeIf { f -> f.owner == u.email } ?: throw Fail(400, BAD_ATTACHMENT)).json() }
        fun ask() = if (content.isEmpty() && (mode == "image" || attachments.isEmpty())) throw Fail(400, EMPTY_MESSAGE)
            else Msg(id("m"), "user", content, attachments.toMutableList(), b.optString("quote"), "")
        val turn: Turn; val ask: Msg
        when (mode) {
            "send", "image" -> {
                ask = ask(); turn = Turn()
                ch.path().lastOrNull()?.let { it.second.next = turn } ?: run { ch.first = turn }
            }
            "edit", "regenerate" -> { // a new version of the target's turn; the old version keeps its later turns
                val chain = ch.locate { if (mode == "edit") it.user.id == target else it.reply.id == target } ?: throw Fail(400, BAD_PARAMS)
                turn = chain.last().first
                val old = turn.versions[chain.last().second].user
                ask = if (mode == "edit") ask() else Msg(id("m"), "user", old.content, old.attachments.toMutableList(), old.quote, "")
                chain.forEach { (t, i) -> t.selected = i }
            }
            else -> throw Fail(400, BAD_PARAMS)
        }
        val reply = Msg(id("m"), "assistant", "", mutableListOf(), "", b.optString("model")).apply { status = "streaming" }
        turn.versions += Version(ask, reply); turn.selected = turn.versions.lastIndex
        if (!ch.named) { ch.title = titleOf(ask); ch.named = true }
        ch.updatedAt = now()
        val input = ask.content.length + ask.quote.length + 64 * ask.attachments.size + u.instructions.length + u.systemPrompt.length + 16
        val g = Gen(id("g"), u.email, ch, reply, ask.content, input)
        gens[g.id] = g; ch.running = g
        if (b.optString("request_id").isNotEmpty()) requests[key] = g.id
        val plan = plan(u, ask, reply.model, mode, b.optString("effort"), b.optBoolean("search"), turn.versions.size)
        workers.execute { run(g, plan) }
        return obj("id" to g.id)
    }
    private fun titleOf(m: Msg) = cut(m.content.ifBlank { m.attachments.firstOrNull()?.optString("name").orEmpty() }
        .replace(Regex("\\s+"), " ").trim(), 30).ifEmpty { DEFAULT_TITLE }
    private fun cut(s: String, n: Int) = if (s.codePointCount(0, s.length) <= n) s else s.substring(0, s.offsetByCodePoints(0, n)) + "…"
    private fun count(s: String) = s.codePointCount(0, s.length)

    /** The events a generation will emit, computed from the request; a media event gets its image when emitted. */
    private fun plan(u: User, ask: Msg, modelId: String, mode: String, effort: String, search: Boolean, version: Int): List<JSONObject> {
        val model = MODELS.firstOrNull { it.getString("id") == modelId } ?: return listOf(obj("type" to "error", "text" to UNKNOWN_MODEL))
        val text = ask.content; val events = mutableListOf<JSONObject>()
        val sources = if (search) sources(text.ifBlank { ask.attachments.firstOrNull()?.optString("name") ?: "solmeDex" }) else emptyList()
        if (search) events += obj("type" to "sources", "sources" to JSONArray(sources))
        if (model.optBoolean("reasoning", true) && effort != "none") {
            val think = StringBuilder("思考中（模型 $modelId，强度 ${effort.ifEmpty { "默认" }}）：")
            think.append(if (text.isBlank()) "用户没有输入文字。" else "用户写的是「${cut(text, 200)}」，共 ${count(text)} 个字符。")
            if (ask.quote.isNotEmpty()) think.append("其中引用了一段 ${count(ask.quote)} 个字符的内容。")
            if (ask.attachments.isNotEmpty()) think.append("需要考虑 ${ask.attachments.size} 个附件。")
            if (search) think.append("已检索到 ${sources.size} 个来源。")
            think.append(if (mode == "image") "准备按描述作画。" else "先复述，再给出回答。")
            chunks(think.toString(), 3).forEach { events += obj("type" to "reasoning", "text" to it) }
        }
        val out = StringBuilder("**solmeDex 替身回复**（模型 $modelId）\n\n")
        out.append(if (text.isBlank()) "你没有输入文字。\n\n" else "你说：「${cut(text, 500)}」\n\n").append("- 字符数：${count(text)}\n")
        if (ask.quote.isNotEmpty()) out.append("- 引用：「${cut(ask.quote, 80)}」\n")
        if (ask.attachments.isNotEmpty()) out.append("- 附件：" + ask.attachments.joinToString("、") {
            "${it.optString("name")}（${it.optString("mime")}，${it.optLong("size")} 字节）" } + "\n")
        if (sources.isNotEmpty()) out.append("- 搜索：参考了 ${sources.size} 个来源\n")
        if (u.instructions.isNotBlank() || u.systemPrompt.isNotBlank()) out.append("- 已按你的个性化指令作答\n")
        if (u.memoryEnabled && u.memories.isNotEmpty()) out.append("- 参考了 ${u.memories.size} 条记忆\n")
        if (version > 1) out.append("- 版本：第 $version 版\n")
        out.append("\n").append(when {
            mode == "image" -> "已根据「${cut(text, 100)}」生成一张图片，见下方附件。"
            text.isBlank() -> "已收到你的附件。"
            else -> "回答：倒过来读是「${cut(text.reversed(), 100)}」。"
        })
        chunks(out.toString(), 8).forEach { events += obj("type" to "delta", "text" to it) }
        if (mode == "image") events += obj("type" to "media")
        return events
    }
    private fun sources(query: String): List<JSONObject> {
        val q = cut(query.replace(Regex("\\s+"), " ").trim(), 60)
        val enc = URLEncoder.encode(q, "UTF-8"); val date = LocalDate.now().toString()
        return listOf(obj("url" to "https://search.example/?q=$enc", "title" to "$q - 搜索结果", "date" to date),
            obj("url" to "https://news.example/search?q=$enc", "title" to "关于「$q」的新闻", "date" to date),
            obj("url" to "https://wiki.example/wiki/${enc.replace("+", "%20")}", "title" to "$q - 百科", "date" to date))
    }
    private fun chunks(text: String, wanted: Int): List<String> {
        val points = text.codePoints().toArray().toList()
        return points.chunked(max(1, ceil(points.size / wanted.toDouble()).toInt())).map { String(it.toIntArray(), 0, it.size) }
    }

    /** On a worker thread: emits the planned events eventDelayMs apart, then ends the reply. */
    private fun run(g: Gen, plan: List<JSONObject>) {
        var reasoningStart = 0L
        try {
            for (planned in plan) {
                Thread.sleep(eventDelayMs)
                val type = planned.getString("type")
                val image = if (type == "media") BackendMedia.png(g.prompt) else null
                lock.withLock {
                    if (g.ended || stopped) return
                    val m = g.reply
                    val event = JSONObject().put("seq", g.events.size + 1)
                    for (k in planned.keys()) event.put(k, planned.get(k))
                    when (type) {
                        "sources" -> m.sources = planned.getJSONArray("sources").let { a -> (0 until a.length()).map(a::getJSONObject) }
                        "reasoning" -> { if (reasoningStart == 0L) reasoningStart = System.nanoTime(); m.reasoning += planned.getString("text") }
                        "delta" -> {
                            if (reasoningStart != 0L && m.thinkingMs == 0L) m.thinkingMs = max(1L, (System.nanoTime() - reasoningStart) / 1_000_000)
                            m.content += planned.getString("text")
                        }
                        "media" -> store(g.owner, "image-${m.id}.png", "image/png", image!!).json().let { m.attachments += it; event.put("attachment", it) }
                        "error" -> m.error = planned.getString("text")
                    }
                    g.events += event; changed.signalAll()
                }
            }
            lock.withLock { finish(g, if (g.reply.error.isEmpty()) "completed" else "failed") }
        } catch (e: InterruptedException) { // stopped
        } catch (e: Exception) {
            System.err.println("[backend] generation ${g.id} broke: $e")
            lock.withLock {
                if (g.ended) return
                g.reply.error = GENERATION_FAILED
                g.events += obj("seq" to g.events.size + 1, "type" to "error", "text" to GENERATION_FAILED)
                finish(g, "failed")
            }
        }
    }
    /** Ends a generation (under the lock): final status and billing; its streams close. */
    private fun finish(g: Gen, status: String) {
        if (g.ended) return
        g.reply.status = status
        g.reply.billing = if (status == "failed") null else billing(g.reply, g.input)
        g.ended = true; g.chat.running = null; g.chat.updatedAt = now()
        changed.signalAll()
    }
    /** Input counts the request's characters, output the reply's (256 per image); factors if the model has them. */
    private fun billing(m: Msg, input: Int): JSONObject? {
        val model = MODELS.firstOrNull { it.getString("id") == m.model } ?: return null
        val output = m.content.length + m.reasoning.length + 256 * m.attachments.size
        val b = obj("basis" to "reported", "input" to input, "output" to output, "total" to input + output)
        return if (model.has("input_factor")) b.put("input_factor", model.get("input_factor")).put("output_factor", model.get("output_factor"))
            .put("charged", ceil(input * model.getDouble("input_factor") + output * model.getDouble("output_factor")).toLong())
        else b.put("multiplier", model.opt("multiplier") ?: 1).put("charged", ceil((input + output) * model.optDouble("multiplier", 1.0)).toLong())
    }

    /** text/event-stream: stored events after ?after=N, then new ones as they come; closed when the generation ends. */
    private fun events(c: Call, id: String): Unit {
        val g = lock.withLock { gens[id]?.takeIf { it.owner == c.email } } ?: throw Fail(404, NOT_FOUND)
        var after = c.query["after"]?.toIntOrNull() ?: 0
        val drop = lock.withLock { dropStreamAfter.also { dropStreamAfter = null } }
        c.ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        c.ex.responseHeaders.set("Cache-Control", "no-cache")
        c.ex.sendResponseHeaders(200, 0)
        val out = c.ex.responseBody; var sent = 0
        while (drop == null || sent < drop) {
            val (batch, ended) = lock.withLock {
                while (!stopped && !g.ended && g.events.none { it.getInt("seq") > after }) changed.await(500, TimeUnit.MILLISECONDS)
                g.events.filter { it.getInt("seq") > after } to g.ended
            }
            for (e in batch.take(if (drop == null) batch.size else drop - sent)) {
                out.write("data: $e\n\n".toByteArray()); sent++; after = e.getInt("seq")
            }
            out.flush()
            if (stopped || ended) break
        }
        if (drop != null) throw Dropped()
    }

    // --- files, Markdown, export, PDF (encoders in BackendMedia.kt) ---
    private fun store(owner: String, name: String, mime: String, bytes: ByteArray) = Stored(id("f"), owner, name, mime, bytes).also { files[it.id] = it }

    /** The "file" part of a multipart/form-data upload: name, mime, bytes; 413 over 12 MB. */
    private fun filePart(c: Call): Triple<String, String, ByteArray> {
        val body = BackendMedia.read(c.ex.requestBody, UPLOAD_LIMIT + 256 * 1024) ?: throw Fail(413, TOO_LARGE)
        val part = BackendMedia.filePart(c.ex.requestHeaders.getFirst("Content-Type").orEmpty(), body) ?: throw Fail(400, NO_FILE)
        return part.also { if (it.third.size > UPLOAD_LIMIT) throw Fail(413, TOO_LARGE) }
    }
    private fun markdown(ch: Chat): String {
        val out = StringBuilder("# ${ch.title}\n\n")
        for ((_, v) in ch.path()) for (m in listOf(v.user, v.reply)) {
            out.append(if (m.role == "user") "## 用户\n\n" else "## solmeDex" + (if (m.model.isNotEmpty()) "（${m.model}）" else "") + "\n\n")
            if (m.quote.isNotEmpty()) out.append(m.quote.lines().joinToString("\n") { "> $it" }).append("\n\n")
            if (m.content.isNotEmpty()) out.append(m.content).append("\n\n")
            m.attachments.forEach { out.append("- 附件：${it.optString("name")}（${it.optString("mime")}，${it.optLong("size")} 字节）\n") }
            m.sources.forEach { out.append("- [${it.optString("title")}](${it.optString("url")})\n") }
            if (m.attachments.isNotEmpty() || m.sources.isNotEmpty()) out.append("\n")
            when (m.status) { "failed" -> out.append("（生成失败：${m.error}）\n\n"); "cancelled" -> out.append("（已停止生成）\n\n") }
        }
        return out.toString()
    }
    /** A zip of the user's (non-temporary) chats, newest first, one Markdown file each. */
    private fun export(c: Call): ByteArray = BackendMedia.zip(lock.withLock {
        chats.values.filter { it.owner == c.email && !it.temporary }.sortedByDescending { it.updatedAt.toInstant() }.mapIndexed { i, ch ->
            "%03d-%s.md".format(i + 1, cut(ch.title.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_"), 40).removeSuffix("…")) to markdown(ch)
        }
    })
    private fun messagePdf(c: Call, chatId: String, messageId: String): JSONObject {
        val (title, m) = lock.withLock { chat(c, chatId).let { ch -> ch.title to (ch.allMessages().firstOrNull { it.id == messageId } ?: throw Fail(404, NOT_FOUND)) } }
        val meta = listOf(if (m.role == "user") "用户" else "solmeDex", m.model, ISO.format(now())).filter { it.isNotEmpty() }.joinToString(" · ")
        val body = (if (m.quote.isNotEmpty()) "引用：${m.quote}\n\n" else "") + m.content +
            m.attachments.joinToString("") { "\n附件：${it.optString("name")}（${it.optString("mime")}）" }
        val bytes = BackendMedia.pdf(title, meta, body)
        return lock.withLock { store(c.email, "solmeDex-${m.id}.pdf", "application/pdf", bytes).json() }
    }

    /** Percent-decoding; '+' is a space in a query but itself in a path (and in RFC 5987 file names). */
    private fun dec(s: String, path: Boolean = false): String = URLDecoder.decode(if (path) s.replace("+", "%2B") else s, "UTF-8")
}

/** Runs the stand-in on its own: port as the first argument (default 8000). */
fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.toIntOrNull() ?: 8000).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    backend.publishContent("qa", "zh-CN", "入门", "如何开始？", "注册后即可新建对话。验证码会打印在运行替身的控制台上。")
    backend.publishContent("qa", "en", "Getting started", "How do I start?", "Register, then start a chat. Codes are printed on the stand-in's console.")
    println("solmeDex backend stand-in listening on ${backend.url} (mail codes are printed here; Ctrl+C stops it)")
    while (true) Thread.sleep(60_000)
}
