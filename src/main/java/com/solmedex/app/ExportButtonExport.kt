/*
 * Builds the chat archive in a fresh cache temp file, records its name in fileName and opens the
 * save picker; busy covers only this step, and the file is kept only on success.
 */
package com.solmedex.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun export(ctx: Context, api: Api, save: ManagedActivityResultLauncher<String, Uri?>, notify: (String) -> Unit, busy: MutableState<Boolean>, fileName: MutableState<String>) {
    busy.value = true
    val file = File.createTempFile("solmedex-export-", ".zip", ctx.cacheDir)
    try {
        api.exportTo(file)
        fileName.value = file.name
        save.launch("solmeDex-chats.zip")
    } catch (e: CancellationException) {
        // Deletes the partial file, then rethrows so cancellation still propagates.
        file.delete(); throw e
    } catch (e: Exception) {
        file.delete(); notify(e.message ?: tr("导出失败"))
    } finally { busy.value = false }
}
