package com.solmedex.app

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend's client: JSON calls carrying the session token, the generation event stream,
 * uploads and downloads. A non-2xx answer throws ApiError with the server's detail, translated.
 */
class Api(val baseUrl: String, val token: String = "") {
    suspend fun get(path: String) = send(path, "GET", null)
    suspend fun post(path: String, body: JSONObject? = null) = send(path, "POST", body ?: JSONObject())
    suspend fun patch(path: String, body: JSONObject) = send(path, "PATCH", body)
    suspend fun delete(path: String) = send(path, "DELETE", null)

    suspend fun send(path: String, method: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val text = call(request(path).method(method, body?.toString()?.toRequestBody(JSON))).use { it.body!!.string() }
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /** Sends one file as the multipart part "file"; the body is written once and never replayed. */
    suspend fun upload(path: String, file: File, name: String, mime: String): JSONObject = withContext(Dispatchers.IO) {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, file.asRequestBody(mime.toMediaType())).build()
        JSONObject(call(request(path).post(SingleExchangeBody(form))).use { it.body!!.string() })
    }

    suspend fun media(id: String) = picture("/v1/files/$id")

    suspend fun picture(path: String): ByteArray = withContext(Dispatchers.IO) { call(request(path)).use { it.body!!.bytes() } }

    suspend fun speech(text: String): ByteArray = withContext(Dispatchers.IO) {
        call(request("/v1/audio/speech").post(JSONObject().put("text", text).toString().toRequestBody(JSON))).use { it.body!!.bytes() }
    }

    suspend fun exportTo(file: File) = withContext(Dispatchers.IO) {
        call(request("/v1/export")).use { response -> file.outputStream().use { response.body!!.byteStream().copyTo(it) } }
    }

    /**
     * Reads the generation's events after seq [after], one JSON object per `data:` line, and hands
     * each to onEvent in the caller's context. It returns when the server closes the stream.
     */
    suspend fun stream(generation: String, after: Int, onEvent: (JSONObject) -> Unit) = flow {
        val pending = streaming.newCall(request("/v1/generations/$generation/events?after=$after").header("Accept", "text/event-stream").build())
        // A cancelled run closes its connection, which ends the blocking read.
        currentCoroutineContext()[Job]?.invokeOnCompletion { pending.cancel() }
        checked(pending.execute()).use { response ->
            val source = response.body!!.source()
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (line.startsWith("data:")) emit(JSONObject(line.removePrefix("data:").trim()))
            }
        }
    }.flowOn(Dispatchers.IO).collect { onEvent(it) }

    private fun request(path: String) = Request.Builder().url(baseUrl + path).apply {
        if (token.isNotEmpty()) header("Authorization", "Bearer $token")
    }

    private fun call(request: Request.Builder) = checked(client.newCall(request.build()).execute())

    private fun checked(response: Response): Response {
        if (response.isSuccessful) return response
        val detail = response.use { runCatching { JSONObject(it.body!!.string()).string("detail") }.getOrDefault("") }
        throw ApiError(response.code, Words.content(detail.ifBlank { "HTTP ${response.code}" }))
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
        val streaming = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
    }
}

// The JSON helpers in the call form that most files use.
internal fun items(value: JSONObject, key: String) = value.items(key)
internal fun string(value: JSONObject, key: String) = value.string(key)
internal fun strings(array: JSONArray?) = array.strings()
