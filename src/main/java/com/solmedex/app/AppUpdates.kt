/*
 * Checks a hosted release manifest for a newer build, downloads and verifies its APK into the
 * cache, and shows a dialog that hands the file to the system installer. AppUpdates holds the
 * Compose-observed state: release, progress, apk and message. UpdateDialog reads that state and
 * calls back into check-free actions: fetch first, then install once apk is set. A download runs
 * on the IO dispatcher and posts progress to the main thread. The finished package must pass both
 * the SHA-256 check and verifyArchive before apk is published.
 */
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
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.net.toUri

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
     * Redirects are not followed, so a 3xx reply is not successful and downloadApk rejects it.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    fun check() {
        // Once a release is known, or while a check is running, further calls do nothing; a failed
        // check leaves release null so a later call can retry.
        if (release != null || checking?.isActive == true) return
        checking = viewModelScope.launch {
            try {
                val code = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
                val latest = Api(HOSTED_ENDPOINT).get("$RELEASE_PATH/latest.json")
                // The dialog only appears when this is non-null, because UpdateDialog returns
                // early on a null release.
                release = AppRelease.newer(latest, code)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
        }
    }
    /**
     * Cancels any running download and clears all state, which also hides the dialog.
     */
    fun dismiss() { download?.cancel(); release = null; apk = null; progress = null; message = "" }

    fun fetch() {
        val target = release ?: return
        // A second tap while downloading is ignored rather than starting a parallel download.
        if (download?.isActive == true) return
        progress = 0; message = ""
        download = viewModelScope.launch {
            try {
                apk = withContext(Dispatchers.IO) { downloadApk(target) }
                progress = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the job was cancelled (for example by dismiss) while the error surfaced, this
                // throws cancellation instead of showing an error on a closed dialog.
                currentCoroutineContext().ensureActive()
                progress = null
                message = tr("未能下载并校验安装包，请重试。")
            }
        }
    }

    private suspend fun downloadApk(target: AppRelease): File {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // The version code in the name lets a later call find and reuse this exact package.
        val output = File(dir, "solmeDex-${target.code}.apk")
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
            // digest() also resets the MessageDigest, so after a mismatch the same instance starts
            // clean for the network download below.
            if (digest.digest().hex() == target.sha256) { verifyArchive(app, output, target); return output }
        }
        // The temporary file is created in the same directory so the later renameTo stays within
        // one filesystem.
        val part = File.createTempFile("download-", ".part", dir)
        try {
            val response = client.newCall(Request.Builder().url("$HOSTED_ENDPOINT$RELEASE_PATH/" + output.name).build()).execute()
            // last starts at -1 so that even 0% is posted once.
            var total = 0L; var last = -1
            response.use { current ->
                if (!current.isSuccessful) throw IOException("HTTP ${current.code}")
                val body = current.body ?: throw IOException("Empty response")
                val length = body.contentLength()
                // -1 means the server sent no length; any declared length must equal the expected
                // size.
                if (length != -1L && length != target.size) throw IllegalStateException("Check failed.")
                part.outputStream().use { file ->
                    val network = body.byteStream()
                    val buffer = ByteArray(65536)
                    while (true) {
                        // Blocking reads ignore coroutine cancellation, so the job is checked
                        // before each chunk.
                        currentCoroutineContext().ensureActive()
                        val count = network.read(buffer)
                        if (count < 0) break
                        total += count
                        // Stops an oversized body before the extra bytes are written or hashed.
                        if (total > target.size) throw IllegalStateException("Check failed.")
                        file.write(buffer, 0, count); digest.update(buffer, 0, count)
                        // For example, with size 2,000,000 and total 65,536, this gives 3; the
                        // main thread is only touched when the whole percent changes.
                        val percent = (total * 100 / target.size).toInt()
                        if (percent != last) { last = percent; withContext(Dispatchers.Main) { progress = percent } }
                    }
                }
                // A short body or a hash mismatch both reject the file after streaming.
                if (total != target.size || digest.digest().hex() != target.sha256) throw IllegalStateException("Check failed.")
            }
            // A download cancelled after the last read never replaces the cached package.
            currentCoroutineContext().ensureActive()
            if (!part.renameTo(output)) throw IllegalStateException("Check failed.")
            // A rejected archive throws IllegalStateException, which fetch turns into the retry
            // message.
            verifyArchive(app, output, target)
            // Only after the new package is verified are other cached solmeDex-<code>.apk files
            // removed; the .part files are not matched.
            dir.listFiles()?.forEach { if (it != output && "solmeDex-[0-9]+\\.apk".toRegex().matches(it.name)) it.delete() }
            // After a successful rename the part file no longer exists, so the finally block's
            // delete only removes leftovers from failed runs.
            return output
        } finally { part.delete() }
    }
}

private const val APK_MIME = "application/vnd.android.package-archive"
private const val RELEASE_PATH = "/updates/android"

/**
 * Each byte becomes two lowercase hex digits, with negative bytes read as unsigned, e.g. -1 gives
 * "ff" and 10 gives "0a".
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** 校验安装包与当前应用的包名、签名一致，且版本号为目标版本并高于当前版本。 */
internal fun verifyArchive(context: Context, file: File, release: AppRelease) {
    val manager = context.packageManager
    val installed = manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    val archive = manager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
    // Signatures are compared as sets, so order does not matter, but the archive must have exactly
    // the installed set; the non-empty check stops two empty sets from matching.
    val signatures = installed.signatures.orEmpty().toSet()
    // check throws IllegalStateException with the translated message when any condition fails.
    check(
        archive != null && archive.packageName == context.packageName &&
            PackageInfoCompat.getLongVersionCode(archive) == release.code &&
            release.code > PackageInfoCompat.getLongVersionCode(installed) &&
            signatures.isNotEmpty() && archive.signatures.orEmpty().toSet() == signatures
    ) { tr("安装包版本或签名校验失败") }
}

/** 显示新版本信息，并通过系统安装器安装更新。 */
@Composable
internal fun UpdateDialog(state: AppUpdates) {
    // Nothing is drawn until a newer release is known.
    val release = state.release ?: return
    val context = LocalContext.current

    fun install() {
        val apk = state.apk ?: return
        // The authority must match a FileProvider registered as the package name plus ".files", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Putting the URI in clipData as well makes the read grant apply to it through that path
        // too.
        intent.clipData = ClipData.newRawUri("solmeDex", uri)
        try {
            context.startActivity(intent)
            // Clears the state only after the installer has actually started.
            state.dismiss()
        } catch (e: RuntimeException) {
            state.message = tr("无法打开系统安装器，请检查设备的安装限制。")
        }
    }

    // The settings page returns no useful result, so the permission is checked again here.
    val installRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // 从安装授权页返回后，已获授权则继续安装。
        if (context.packageManager.canRequestPackageInstalls()) install()
        else state.message = tr("授权 solmeDex 安装应用后，可以继续安装。")
    }
    val progress = state.progress
    AlertDialog(
        onDismissRequest = state::dismiss,
        title = { Text(tr("新版 solmeDex {0}", release.name)) },
        text = if (progress == null && state.message.isEmpty() && release.notes.isEmpty()) null else {{
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (release.notes.isNotEmpty()) Text(release.notes)
                if (progress != null) {
                    // progress runs 0–100, so 37 becomes 0.37 of the bar.
                    LinearProgressIndicator({ progress / 100F }, Modifier.fillMaxWidth())
                    Text(tr("正在下载 {0}%", progress))
                }
                if (state.message.isNotEmpty())
                    Text(state.message, color = MaterialTheme.colorScheme.error)
            }
        }},
        confirmButton = {
            TextButton(onClick = {
                if (state.apk == null) state.fetch()
                else if (context.packageManager.canRequestPackageInstalls()) install()
                else try {
                    // Opens the unknown-sources setting for this package only; the result comes
                    // back to installRequest.
                    installRequest.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        "package:${context.packageName}".toUri()))
                } catch (e: RuntimeException) {
                    // 无法打开安装授权页时，提示用户到系统设置中手动允许。
                    state.message = tr("请在系统设置中允许 solmeDex 安装应用。")
                }
            }, enabled = progress == null) {
                Text(if (state.apk == null) tr("下载更新") else tr("安装更新"))
            }
        },
        dismissButton = {
            TextButton(onClick = state::dismiss) {
                // During a download, dismiss cancels the job, so this button reads as cancel.
                Text(if (progress == null) tr("稍后再说") else tr("取消下载"))
            }
        }
    )
}
