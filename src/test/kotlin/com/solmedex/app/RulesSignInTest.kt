package com.solmedex.app

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class RulesSignInTest {
    @get:Rule val host = Host()
    private val backend get() = host.backend
    private val email = "user@example.com"

    /**
     * Gives null when endpoint(url) accepts the URL, so an accepted URL fails the equality checks
     * below.
     */
    private fun refusal(url: String) = runCatching { endpoint(url) }.exceptionOrNull()?.message

    // Public hosts need HTTPS; loopback, private IPv4, fc00::/7 and fe80::/10 may use HTTP; no user info, query or
    // fragment; the trailing slash goes.
    @Test fun endpointRules() {
        // The cases sit on range edges: 172.31 passes while 172.32 (below) is refused, and fdff
        // and febf pass while fbff and fec0 are refused.
        mapOf("http://127.0.0.1:8000/" to "http://127.0.0.1:8000", "http://192.168.1.2" to "http://192.168.1.2",
            "http://10.0.0.7" to "http://10.0.0.7", "http://172.31.0.1" to "http://172.31.0.1", "http://[::1]:8000" to "http://[::1]:8000",
            "http://[fc00::1]" to "http://[fc00::1]", "http://[fdff::1]" to "http://[fdff::1]", "http://[fe80::1]" to "http://[fe80::1]",
            "http://[febf::1]" to "http://[febf::1]", "http://localhost:8000" to "http://localhost:8000",
            "https://api.example.com/v1/" to "https://api.example.com/v1").forEach { (url, base) -> assertEquals(url, base, endpoint(url)) }
        listOf("http://example.com", "http://8.8.8.8", "http://172.32.0.1", "http://[2001:db8::1]", "http://[fbff::1]", "http://[fec0::1]")
            .forEach { assertEquals(it, tr("公网服务地址需要使用 HTTPS"), refusal(it)) }
        listOf("https://u:p@example.com", "https://example.com/?a=1", "https://example.com/#top", "http://u@127.0.0.1")
            .forEach { assertEquals(it, tr("服务地址不能包含帐号、参数或片段"), refusal(it)) }
        assertEquals(tr("请输入完整的 HTTP 或 HTTPS 地址"), refusal("example.com"))
    }

    // A session decrypts only under the endpoint it was saved with; a new endpoint drops it, the same one keeps it.
    @Test fun sessionBoundToEndpoint() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val store = SessionStore(app)
        store.token = "t1"
        assertEquals("t1", SessionStore(app).token)
        // The trailing slash is trimmed, so this counts as the saved endpoint and t1 survives.
        store.setEndpoint(backend.url + "/")
        assertEquals("t1", store.token)
        val prefs = app.getSharedPreferences("solmedex_session", Context.MODE_PRIVATE)
        // This writes the endpoint behind SessionStore's back with a synchronous commit. The next
        // token read finds a mismatch, returns "" and removes the stored session.
        prefs.edit().putString("endpoint", "http://localhost:1").commit()
        assertEquals("", store.token)
        assertFalse(prefs.contains("session"))
        // t2 is now saved under localhost:1, so setEndpoint(backend.url) is a change and drops it.
        store.token = "t2"
        store.setEndpoint(backend.url)
        assertEquals(backend.url, store.baseUrl)
        assertEquals("", store.token)
    }

    // A non-2xx answer raises ApiError with its status and the server's detail, translated.
    @Test fun apiErrors() = runBlocking {
        val token = backend.createUser(email, "password1")
        val language = Words.language
        // Words.language is global and is restored in finally. "en" makes the translated message
        // differ from the server's zh-CN detail.
        Words.language = "en"
        suspend fun check(status: Int, detail: String, call: suspend () -> Any) {
            // A call that succeeds or throws anything other than ApiError fails here at the cast.
            val error = runCatching { call() }.exceptionOrNull() as ApiError
            assertEquals(status, error.status)
            assertEquals(Words.content(detail), error.message)
        }
        try {
            check(401, Backend.WRONG_LOGIN) { Api(backend.url).post("/auth/login", obj("email" to email, "password" to "password0")) }
            check(401, Backend.SESSION_EXPIRED) { Api(backend.url, "expired").get("/me") }
            check(400, Backend.WRONG_OLD_PASSWORD) { Api(backend.url, token).post("/me/password", obj("old_password" to "x", "new_password" to "password2")) }
            check(404, Backend.NOT_FOUND) { Api(backend.url, token).get("/v1/none") }
        } finally {
            Words.language = language
        }
    }

    // Only changed fields are sent, removals apply to the server's current memories, no change just reloads; 401 signs
    // out and other failures show their message.
    @Test fun savePreferencesDiff() = runBlocking {
        val api = Api(backend.url, backend.createUser(email, "password1"))
        listOf("m1", "m2").forEach { backend.addMemory(email, it) }
        val baseline = mutableStateOf(JSONObject()); val instructions = mutableStateOf(""); val prompt = mutableStateOf("")
        val enabled = mutableStateOf(false); val memories = mutableStateOf(listOf<String>()); val removed = mutableStateOf(setOf<String>())
        val presets = mutableStateOf(listOf<JSONObject>()); val error = mutableStateOf(""); val busy = mutableStateOf(true)
        var out = 0
        // The second callback counts sign-outs in out.
        suspend fun save(with: Api = api) =
            savePreferences(with, {}, { out++ }, instructions, baseline, prompt, enabled, removed, memories, presets, error, busy)
        readPreferences(baseline, instructions, prompt, enabled, memories, removed, presets, api.get("/v1/preferences"))

        // These server changes come after the baseline was read. The saved prompt stays
        // "elsewhere" because the unchanged prompt is not sent, and m1's removal leaves m2 plus
        // the new m3.
        api.patch("/v1/preferences", obj("system_prompt" to "elsewhere")); backend.addMemory(email, "m3")
        instructions.value = "mine"; enabled.value = false; removed.value = setOf("m1")
        save()
        assertEquals(listOf("mine", "elsewhere", "false"), listOf(instructions.value, prompt.value, enabled.value.toString()))
        assertEquals(listOf("m2", "m3"), memories.value)
        assertTrue(removed.value.isEmpty() && !busy.value)

        // Nothing changed locally since the last save, so saving only reloads and picks up
        // "newer".
        api.patch("/v1/preferences", obj("instructions" to "newer"))
        save()
        assertEquals("newer", instructions.value)

        // The expired token gets 401, which signs out once (out becomes 1).
        save(Api(backend.url, "expired"))
        assertEquals(1, out)
        // The edit makes the save send a request. Port 1 fails to connect, which sets error
        // without signing out.
        instructions.value = "x"
        save(Api("http://127.0.0.1:1"))
        assertTrue(error.value.isNotEmpty() && out == 1)
    }

    // The licence server refuses every code: its message shows, the code and profile stay, nothing activates.
    @Test fun licenceRefusal() = runBlocking {
        val token = backend.createUser(email, "password1")
        val code = mutableStateOf("SOLME-0001"); val profile = mutableStateOf<JSONObject?>(null)
        val request = mutableIntStateOf(0); val redeeming = mutableStateOf(true)
        val notes = mutableListOf<String>(); var out = 0
        redeemCode(Api(backend.url, token), { notes += it }, { out++ }, code, profile, request, redeeming)
        assertEquals(listOf(Words.content(Backend.REDEEM_REFUSED)), notes)
        // The refusal leaves the code, the null profile and the request counter as they were, and
        // it clears redeeming.
        assertTrue(code.value == "SOLME-0001" && profile.value == null && request.intValue == 0 && !redeeming.value && out == 0)
        assertFalse(Api(backend.url, token).get("/me").getBoolean("activated"))
        // An expired token gets 401 here, which counts one sign-out.
        redeemCode(Api(backend.url, "expired"), { notes += it }, { out++ }, code, profile, request, redeeming)
        assertEquals(1, out)
    }
}
