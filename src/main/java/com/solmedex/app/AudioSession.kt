/*
 * Records microphone clips into cache files and plays speech audio fetched through Api, holding at
 * most one recorder and one player at a time. begin starts a capture and finish stops it and
 * returns the file, while recording is Compose state for the UI to observe. speak fetches text in
 * chunks and suspends until each chunk has played. stopPlayback cancels the speaking coroutine and
 * releases the player. close tears down both sides.
 */
package com.solmedex.app

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class AudioSession(val ctx: Context) {

    /**
     * recorder and input are set together only after start succeeds, and finish clears them
     * together.
     */
    private var recorder: MediaRecorder? = null
    private var input: File? = null
    private var player: MediaPlayer? = null
    private var output: File? = null
    var recording by mutableStateOf(false)
        private set

    /**
     * speechJob and activeText identify the speak call that owns the player, so a later call can
     * stop it or toggle it off.
     */
    private var speechJob: Job? = null
    private var activeText = ""

    fun begin(onLimit: () -> Unit) {
        // Any playing speech is stopped first, so recording and playback never overlap.
        stopPlayback()
        val file = File.createTempFile("voice-", ".m4a", ctx.cacheDir)
        val value = MediaRecorder()
        try {
            value.setAudioSource(MediaRecorder.AudioSource.MIC)
            value.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            value.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            value.setAudioSamplingRate(16000)
            value.setAudioEncodingBitRate(64_000)
            // Capture ends automatically at 120 000 ms. The listener reports this through onLimit
            // only while recording is still true.
            value.setMaxDuration(120_000)
            value.setOutputFile(file.absolutePath)
            value.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) onLimit()
            }
            value.prepare()
            value.start()
            recorder = value
            input = file
            recording = true
        } catch (failure: Exception) {
            value.release()
            file.delete()
            throw failure
        }
    }

    fun finish(): File? {
        val active = recorder ?: return null
        val file = input
        // State is cleared before stop, so the session is idle even if stop throws.
        recorder = null
        input = null
        recording = false
        try {
            // stop throws a RuntimeException when no valid audio was captured, for example after a
            // very short take. The file is then deleted and a user-facing error is raised. release
            // in finally runs either way.
            active.stop()
        } catch (failure: RuntimeException) {
            file?.delete()
            throw IllegalStateException(tr("录音太短，请重新录制"), failure)
        } finally {
            active.release()
        }
        return file
    }

    fun stopPlayback() {
        // Cancelling wakes a suspended speak call. Since speechJob is nulled here, that call's
        // finally blocks see they no longer own the player.
        speechJob?.cancel()
        speechJob = null
        activeText = ""
        player?.release()
        player = null
        output?.delete()
        output = null
    }

    suspend fun speak(api: Api, text: String) {
        // Speaking the same text again while it is still playing acts as a stop toggle
        val stopping = activeText == text && speechJob?.isActive == true
        stopPlayback()
        if (stopping || text.isBlank()) return
        // The caller's own Job becomes the ownership token compared in the finally blocks below.
        val request = coroutineContext[Job]
        speechJob = request
        activeText = text
        try {
            var offset = 0
            while (offset < text.length) {
                // Split long text into chunks, preferring to cut at a sentence or word boundary
                var end = minOf(offset + 3_500, text.length)
                if (end < text.length) {
                    // For example, with 5 000 characters at offset 0, end starts at 3 500. A last
                    // boundary at index 3 000 gives end 3 001, but a boundary at 2 000 is not past
                    // 2 200, so the cut stays at 3 500.
                    val boundary = text.lastIndexOfAny(charArrayOf('\n', '。', '！', '？', '.', '!', '?', ' '), end - 1)
                    if (boundary > offset + 2_200) end = boundary + 1
                    // Stepping back one character keeps a surrogate pair, such as an emoji, within
                    // a single chunk.
                    if (text[end - 1].isHighSurrogate()) end -= 1
                }
                val bytes = api.speech(text.substring(offset, end))
                val audio = File.createTempFile("speech-", ".audio", ctx.cacheDir)
                try {
                    output = audio
                    withContext(Dispatchers.IO) { audio.writeBytes(bytes) }
                    // Suspends until this chunk finishes: completion resumes normally and a player
                    // error resumes with an exception. Returning true marks the error handled.
                    // Each callback checks isActive because cancellation may already have resumed
                    // the coroutine.
                    suspendCancellableCoroutine { current ->
                        val value = MediaPlayer()
                        player = value
                        value.setOnPreparedListener { prepared -> if (current.isActive) prepared.start() }
                        value.setOnCompletionListener { if (current.isActive) current.resume(Unit) }
                        value.setOnErrorListener { _, _, _ ->
                            if (current.isActive) current.resumeWithException(IllegalStateException(tr("音频播放失败")))
                            true
                        }
                        value.setDataSource(audio.absolutePath)
                        value.prepareAsync()
                    }
                } finally {
                    // Only the owning call clears shared player state. If stopPlayback or another
                    // speak took over, the player was already released or belongs to them.
                    if (speechJob == request) {
                        player?.release()
                        player = null
                        output = null
                    }
                    audio.delete()
                }
                offset = end
            }
        } finally {
            if (speechJob == request) {
                speechJob = null
                activeText = ""
            }
        }
    }

    /**
     * A failing stop on an unfinished recording is swallowed so that playback is still stopped. A
     * recording that stops cleanly has its file deleted.
     */
    fun close() {
        runCatching { finish()?.delete() }
        stopPlayback()
    }
}
