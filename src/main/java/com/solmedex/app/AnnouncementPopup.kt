package com.solmedex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Minimum reading time in milliseconds before the dialog may be closed; it is also the upper bound
 * for any stored reading progress.
 */
private const val READING_MS = 5_000L

/**
 * Commits synchronously on the IO dispatcher and throws when the commit reports failure, so
 * callers' generic catch blocks treat a failed write like a failed request.
 */
private suspend fun persist(editor: SharedPreferences.Editor) {
    if (!withContext(Dispatchers.IO) { editor.commit() }) error("Could not save the announcement receipt")
}

@Composable
fun AnnouncementPopup(api: Api, available: Boolean) {
    val store = LocalContext.current.getSharedPreferences("announcement_receipts", Context.MODE_PRIVATE)
    // Receipts are kept per server and token subject; without a readable token nothing is shown.
    val bucket = remember(api) {
        runCatching {
            // Takes the second dot-separated token segment, URL-safe Base64-decodes it and reads
            // "sub" from the JSON; any failure yields null, so the bucket looks like
            // "baseUrl/subject".
            val subject = JSONObject(String(Base64.decode(api.token.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)).getString("sub")
            api.baseUrl + "/" + subject
        }.getOrNull()
    } ?: return
    val currentKey = "$bucket/current"
    val language = Words.language
    // This state is keyed by bucket, so switching server or subject starts with no item and no
    // pending close.
    val item = remember(bucket) { mutableStateOf<JSONObject?>(null) }
    val closing = remember(bucket) { mutableStateOf(false) }
    val saveFailed = remember(bucket) { mutableStateOf(false) }
    val closeScope = rememberCoroutineScope()
    // Restarts when the API, availability, shown item or language changes, and exits at once while
    // unavailable or showing an item; clearing the item after dismiss starts polling again.
    LaunchedEffect(api, available, item.value, language) {
        if (!available || item.value != null) return@LaunchedEffect
        while (true) {
            try {
                // A positive id stored directly under the bucket key is a pending read, which is
                // posted first and then removed.
                store.getLong(bucket, 0).takeIf { it > 0 }?.let {
                    api.post("/me/announcements/$it/read")
                    persist(store.edit().remove(bucket))
                }
                // A cached current item wins over fetching, so an announcement interrupted by a
                // restart is shown again rather than replaced.
                val cached = store.getString(currentKey, null)?.let(::JSONObject)
                val next = cached ?: api.post("/me/announcements/next?lang=$language").optJSONObject("item")
                    ?.also { persist(store.edit().putString(currentKey, it.toString())) }
                if (next != null) {
                    if (!next.optBoolean("confirmed")) {
                        val id = next.getLong("id")
                        val claim = string(next, "claim_id")
                        // The claim_id query is added only when the item carries a non-empty
                        // claim.
                        val path = "/me/announcements/$id/read" + if (claim.isEmpty()) "" else "?claim_id=$claim"
                        val response = api.post(path)
                        // A rejected claim drops the cached item and its progress, and the loop
                        // immediately asks for the next one.
                        if (!response.getBoolean("ok")) {
                            persist(store.edit().remove(currentKey).remove("$bucket/$id/ms"))
                            continue
                        }
                        // Remember the claimed read so the cached item is not claimed again.
                        next.put("confirmed", true)
                        persist(store.edit().putString(currentKey, next.toString()))
                    }
                    item.value = next
                    return@LaunchedEffect
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                delay(5_000)
                continue
            }
            // Nothing pending; poll again later.
            delay(45_000)
        }
    }
    // Nothing is drawn until an item is loaded; while unavailable the loaded item is kept but
    // hidden.
    val announcement = item.value ?: return
    if (!available) return
    val announcementId = announcement.getLong("id")
    val progressKey = "$bucket/$announcementId/ms"
    // Reading progress is stored so it survives restarts.
    val confirmedElapsedMs = remember(bucket, announcementId) {
        // Clamping keeps stored progress within zero and READING_MS, whatever value is in the
        // store.
        mutableLongStateOf(store.getLong(progressKey, 0).coerceIn(0, READING_MS))
    }
    // Back press and outside taps follow the same rule as the button: full reading time and no
    // save in flight.
    val canClose = confirmedElapsedMs.longValue >= READING_MS && !closing.value
    val popupProperties = DialogProperties(dismissOnBackPress = canClose, dismissOnClickOutside = canClose)
    // Sets closing first to block repeated requests, then removes the cache and progress before
    // clearing the item so polling does not reload it; on failure the error text shows and the
    // item stays for another try.
    fun dismiss() {
        if (confirmedElapsedMs.longValue >= READING_MS && !closing.value) {
            closing.value = true
            closeScope.launch {
                try {
                    persist(store.edit().remove(currentKey).remove(progressKey))
                    saveFailed.value = false
                    item.value = null
                } catch (error: CancellationException) {
                    throw error
                } catch (e: Exception) {
                    saveFailed.value = true
                } finally { closing.value = false }
            }
        }
    }
    AlertDialog(
        onDismissRequest = { dismiss() },
        confirmButton = {
            val focused = LocalWindowInfo.current.isWindowFocused
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            LaunchedEffect(bucket, announcementId, lifecycle, focused) {
                // Counting runs only while the window is focused and the lifecycle is resumed, and
                // focus changes restart this effect.
                if (!focused || confirmedElapsedMs.longValue >= READING_MS) return@LaunchedEffect
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    if (confirmedElapsedMs.longValue >= READING_MS) return@repeatOnLifecycle
                    // Progress is base plus uptime since base, clamped to base..READING_MS, and
                    // only ever grows; e.g. base 2000 after 1500 ms gives 3500, saved
                    // asynchronously.
                    fun checkpoint(baseElapsed: Long, baseTime: Long) {
                        val value = (SystemClock.uptimeMillis() + baseElapsed - baseTime).coerceIn(baseElapsed, READING_MS)
                        if (value > confirmedElapsedMs.longValue) {
                            confirmedElapsedMs.longValue = value
                            store.edit().putLong(progressKey, value).apply()
                        }
                    }
                    // Waiting for a frame keeps time before the dialog is drawn from counting.
                    withFrameNanos {}
                    // Start counting from the first frame.
                    val baseElapsed = confirmedElapsedMs.longValue
                    val baseTime = SystemClock.uptimeMillis()
                    try {
                        while (confirmedElapsedMs.longValue < READING_MS) {
                            // Aligns ticks to whole seconds of progress: at 2300 ms it waits 700
                            // ms, so the countdown label changes on second boundaries.
                            val tickMs = 1_000 - (confirmedElapsedMs.longValue % 1_000)
                            delay(tickMs)
                            checkpoint(baseElapsed, baseTime)
                        }
                    } finally {
                        // Also runs on cancellation, so partial progress from a pause or focus
                        // loss is recorded.
                        checkpoint(baseElapsed, baseTime)
                    }
                }
            }
            val remaining = ((READING_MS + 999 - confirmedElapsedMs.longValue) / 1_000)
            TextButton(onClick = { dismiss() }, enabled = canClose) {
                Text(if (remaining == 0L) tr("我知道了") else tr("我知道了（{0} 秒）", remaining))
            }
        },
        title = { Text(string(announcement, "title")) },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                Text(string(announcement, "body"))
                // Shown after a failed close so the user knows the dialog stayed open because
                // saving failed.
                if (saveFailed.value) Text(tr("保存失败"), color = MaterialTheme.colorScheme.error)
            }
        },
        properties = popupProperties,
    )
}
