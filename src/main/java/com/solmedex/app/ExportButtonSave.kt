package com.solmedex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeExportToChosenFile(
    uri: Uri?,
    cached: File,
    ctx: Context,
    busy: MutableState<Boolean>,
    notify: (String) -> Unit,
) {
    busy.value = true
    try {
        // This early return still runs finally, so the archive is deleted.
        if (uri == null) return // user cancelled the picker
        // Disk and provider writes run on the IO dispatcher.
        withContext(Dispatchers.IO) { copyExportTo(ctx, uri, cached) }
        notify(tr("对话已导出"))
    } catch (e: CancellationException) {
        // Cancellation propagates instead of being reported, yet finally still cleans up.
        throw e
    } catch (e: Exception) {
        notify(e.message ?: tr("导出失败"))
    } finally {
        // Delete the cached archive and re-enable the button on every
        // outcome, failure and user-cancel too.
        cached.delete()
        busy.value = false
    }
}
