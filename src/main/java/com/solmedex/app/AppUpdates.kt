package com.solmedex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class AppUpdates(private val app: Application) : AndroidViewModel(app) {
    var release by mutableStateOf<AppRelease?>(null)
        private set
    var progress by mutableStateOf<Int?>(null)
        private set
    var apk by mutableStateOf<File?>(null)
        private set
    var message by mutableStateOf("")
    private var checking: Job? = null
    private var download: Job? = null
    /**
     * Redirects are not followed, so a 3xx response fails the isSuccessful check.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    fun check() {
        if (release != null || checking?.isActive == true) return
        checking = viewModelScope.launch {
            try {
                val code = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
                val latest = Api("https://203.0.113.10").get("/updates/android/latest.json") as JSONObject
                release = AppRelease.newer(latest, code)
            } catch (error: CancellationException) {
                // Other failures are ignored and release stays null, so check() can run again.
                throw error
            } catch (error: Exception) {
            }
        }
    }
    fun dismiss() { download?.cancel(); release = null; apk = null; progress = null; message = "" }

    fun fetch() {
        val target = release ?: return
        if (download?.isActive == true) return
        progress = 0; message = ""
        download = viewModelScope.launch {
            try {
                apk = withContext(Dispatchers.IO) { downloadApk(target) }
                progress = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A read interrupted by cancel can fail with a non-cancellation error; this
                // rethrows cancellation so no error message follows dismiss().
                currentCoroutineContext().ensureActive()
                progress = null
                message = tr("未能下载并校验安装包，请重试。")
            }
        }
    }

    private suspend fun downloadApk(target: AppRelease): File {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        val output = File(dir, "solmeDex-${target.code}.apk")
        // digest() resets this instance, so after a failed cache check it starts empty again for
        // the download.
        val digest = MessageDigest.getInstance("SHA-256")
        // Reuse an already downloaded package if its size and checksum still match.
        if (output.isFile && output.length() == target.size) {
            output.inputStream().buffered().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val length = input.read(buffer)
                    if (length < 0) break
                    digest.update(buffer, 0, length)
                }
            }
            if (digest.digest().hex() == target.sha256) { verifyArchive(app, output, target); return output }
        }
        // Created in the same directory so renameTo only moves within it; finally removes it if
        // not renamed.
        val part = File.createTempFile("download-", ".part", dir)
        try {
            val response = client.newCall(Request.Builder().url("https://203.0.113.10/updates/android/" + output.name).build()).execute()
            var total = 0L; var last = -1
            response.use { current ->
                if (!current.isSuccessful) throw IOException("HTTP ${current.code}")
                val body = current.body ?: throw IOException("Empty response")
                val length = body.contentLength()
                // A length of -1 means the server did not send one; the size is then enforced
                // while reading.
                if (length != -1L && length != target.size) throw IllegalStateException("Check failed.")
                part.outputStream().use { file ->
                    val network = body.byteStream()
                    val buffer = ByteArray(65536)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val count = network.read(buffer)
                        if (count < 0) break
                        total += count
                        // Stops as soon as the body exceeds the expected size instead of writing
                        // the extra bytes.
                        if (total > target.size) throw IllegalStateException("Check failed.")
                        file.write(buffer, 0, count); digest.update(buffer, 0, count)
                        val percent = (total * 100 / target.size).toInt()
                        // Posts only when the whole percent changes, at most 101 times; e.g. size
                        // 200 and total 50 gives 25.
                        if (percent != last) { last = percent; withContext(Dispatchers.Main) { progress = percent } }
                    }
                }
                if (total != target.size || digest.digest().hex() != target.sha256) throw IllegalStateException("Check failed.")
            }
            // A cancelled download must not replace the output file.
            currentCoroutineContext().ensureActive()
            if (!part.renameTo(output)) throw IllegalStateException("Check failed.")
            verifyArchive(app, output, target)
            // Only after the new package is verified are other cached solmeDex-<code>.apk files
            // removed; the .part files are not matched.
            dir.listFiles()?.forEach { if (it != output && "dongAI-[0-9]+\\.apk".toRegex().matches(it.name)) it.delete() }
            return output
        } finally { part.delete() }
    }
}
