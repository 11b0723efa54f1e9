/*
 * Gives Compose screens their device media actions and loads server images for display.
 * rememberMediaActions registers activity-result launchers. Their callbacks copy or capture
 * content into cache files, upload it through Api and pass the JSON reply or transcript text to
 * caller callbacks, deleting each temporary file afterwards. Paths that must survive a launcher
 * round-trip are kept in saveable state and cleared as soon as the result arrives. RemoteImage
 * fetches bytes by id, decodes them off the main thread and offers a retry button on failure.
 */
package com.solmedex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds a new MediaActions on every recomposition. The recording and busy flags are read during
 * composition, so a change to either recomposes the caller.
 */
@Composable
fun rememberMediaActions(
    api: Api,
    draftVersion: Int = 0,
    onAttachment: (JSONObject) -> Unit,
    onTranscript: (String) -> Unit,
    onError: (String) -> Unit,
): MediaActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The callbacks are wrapped with rememberUpdatedState so coroutines that are already running
    // call the latest lambdas, not the ones captured at launch.
    val attachment = rememberUpdatedState(onAttachment)
    // Uploads are cancelled when the api or the draft changes.
    val uploadScope = key(api, draftVersion) { rememberCoroutineScope() }
    val transcript = rememberUpdatedState(onTranscript)
    val errorState = rememberUpdatedState(onError)
    // The counter is recreated together with uploadScope. A cancelled batch's finally then
    // decrements the discarded counter, and the new one starts at 0.
    val uploads = remember(api, draftVersion) { mutableIntStateOf(0) }
    // This is saveable because the camera app may outlive this process. An empty string means no
    // capture is pending.
    val photoPath = rememberSaveable { mutableStateOf("") }
    val pending = rememberSaveable { mutableStateOf("") }
    // Replacing the session on an api change makes DisposableEffect close the old one, and the
    // current one is closed when this leaves composition.
    val session = remember(api) { AudioSession(context.applicationContext) }
    DisposableEffect(session) { onDispose { session.close() } }
    // Any failure except cancellation is reported through onError. Cancellation is rethrown so a
    // torn-down scope is not shown as an error.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { errorState.value(error.message ?: tr("操作失败，请再试一次")) }
        }
    }
    // The count rises for each running batch and falls in finally, so busy stays true until every
    // batch ends.
    fun uploadBatch(block: suspend () -> Unit) {
        uploadScope.launch {
            uploads.intValue++
            try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { errorState.value(error.message ?: tr("操作失败，请再试一次")) } finally { uploads.intValue-- }
        }
    }
    // Duplicate URIs are dropped and files upload one at a time. A failure ends the rest of the
    // batch, but the current staged file is still deleted.
    fun upload(uris: List<Uri>) = uploadBatch {
        for (uri in uris.distinct()) {
            val staged = withContext(Dispatchers.IO) { stage(context, uri) }
            try { attachment.value(api.upload("/v1/uploads", staged.file, staged.name, staged.mime)) }
            finally { staged.file.delete() }
        }
    }
    fun finish() = run {
        // A null result from session.finish() ends the call quietly. A reply without "text"
        // throws, which run reports through onError.
        val recording = session.finish() ?: return@run
        try {
            transcript.value(api.upload("/v1/audio/transcriptions", recording, "voice.m4a", "audio/mp4").getString("text"))
        } finally { recording.delete() }
    }
    fun start() = run {
        // finish is handed to the session so the session itself can trigger transcription.
        session.begin { finish() }
    }
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val path = pending.value; pending.value = ""
        if (uri != null && path.isNotEmpty()) run { saveDocument(api, path, context, uri) }
    }
    val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val path = pending.value; pending.value = ""
        if (uri != null && path.isNotEmpty()) run { saveDocument(api, path, context, uri) }
    }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { upload(listOf(it)) } }
    val album = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) upload(uris) }
    // TakePicture reports whether the image was written. An unsaved output file is deleted right
    // away.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = photoPath.value; photoPath.value = ""
        if (path.isEmpty()) return@rememberLauncherForActivityResult
        val file = File(path)
        if (saved) uploadBatch {
            try { attachment.value(api.upload("/v1/uploads", file, "camera.jpg", "image/jpeg")) }
            finally { file.delete() }
        } else file.delete()
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else errorState.value(tr("需要麦克风权限才能录音"))
    }
    // Launch failures, such as having no picker app, are caught and reported rather than thrown.
    fun openAlbum() = try { album.launch(arrayOf("image/*")) } catch (unavailable: Throwable) { errorState.value(tr("无法打开系统相册")) }
    fun openCamera() = try {
        // The FileProvider authority "<package>.files" must map this cache directory, or
        // getUriForFile throws and the catch below runs.
        val directory = File(context.cacheDir, "captures").apply { mkdirs() }
        val output = File.createTempFile("camera-", ".jpg", directory)
        photoPath.value = output.absolutePath
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", output))
    } catch (unavailable: Throwable) {
        // A temp file may already exist when launch fails, so it is removed and the pending path
        // reset.
        if (photoPath.value.isNotEmpty()) File(photoPath.value).delete()
        photoPath.value = ""
        errorState.value(tr("无法启动相机，请使用相册上传"))
    }
    fun openFiles() = try { files.launch(arrayOf("*/*")) } catch (unavailable: Throwable) { errorState.value(tr("无法打开文件选择器")) }
    // When idle, recording starts directly if microphone access is granted. Otherwise the
    // permission request runs, and its callback calls start.
    fun toggleRecording() = if (session.recording) finish() else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start() else permission.launch(Manifest.permission.RECORD_AUDIO)
    fun speak(content: String) = run { session.speak(api, content) }
    // Only a name ending in ".pdf" (any case) uses the PDF launcher. The suggested name drops any
    // directory part, so "out/report.PDF" becomes "report.PDF". A blank name falls back to
    // "solmeDex.png".
    fun saveAs(path: String, name: String) { pending.value = path; (if (name.endsWith(".pdf", true)) savePdf else saveFile).launch(name.substringAfterLast('/').ifBlank { "solmeDex.png" }) }
    fun share(text: String) { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), tr("分享对话"))) }
    return MediaActions(::openAlbum, ::openCamera, ::openFiles, ::toggleRecording, ::speak, ::saveAs, ::share, session.recording, uploads.intValue > 0)
}

/**
 * Copies a content URI into a cache file along with its display name and MIME type. The fallbacks
 * are "attachment" and "application/octet-stream".
 */
private fun stage(context: Context, uri: Uri): LocalMedia {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: "attachment"
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    val destination = File.createTempFile("attachment-", ".part", context.cacheDir)
    try {
        resolver.openInputStream(uri).use { input ->
            requireNotNull(input) { tr("无法读取所选文件") }
            destination.outputStream().use { output ->
                val buffer = ByteArray(32 * 1024)
                var total = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // The limit is 12 × 1024 × 1024 = 12,582,912 bytes. A 13 MB file fails partway
                    // through a 32 KB chunk loop, and the partial copy is deleted below.
                    require(total <= 12 * 1024 * 1024) { tr("单个附件最大为 12 MB") }
                    output.write(buffer, 0, count)
                }
            }
        }
        return LocalMedia(destination, name, mime)
    } catch (error: Exception) {
        destination.delete()
        throw error
    }
}

@Composable
fun RemoteImage(api: Api, id: String, modifier: Modifier = Modifier) {
    // bitmap and failed reset when api or id changes. reload is not keyed, so the retry counter
    // carries over.
    var bitmap by remember(api, id) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(api, id) { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    // Incrementing reload restarts this effect. Clearing failed first brings the spinner back
    // while the new attempt runs.
    LaunchedEffect(api, id, reload) {
        failed = false
        try {
            val bytes = api.media(id)
            bitmap = withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            // decodeByteArray returns null for bytes it cannot decode, and that counts as a
            // failure.
            failed = bitmap == null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) { failed = true }
    }
    // A null bitmap shows either the retry button or a spinner. A decoded bitmap is shown full
    // width, capped at 420 dp tall.
    when (val image = bitmap) {
        null -> if (failed) {
            TextButton(onClick = { reload++ }) {
                Icon(Icons.Rounded.BrokenImage, null, Modifier.padding(end = 6.dp).size(18.dp))
                Text(tr("图片加载失败，重试"))
            }
        } else CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), strokeWidth = 2.dp)
        else -> Image(image.asImageBitmap(), tr("对话图片"), modifier.fillMaxWidth().heightIn(max = 420.dp), contentScale = ContentScale.Fit)
    }
}
