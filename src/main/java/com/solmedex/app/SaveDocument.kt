package com.solmedex.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the server file with this id to the place the user chose in the system save dialog.
internal suspend fun saveDocument(api: Api, id: String, context: Context, uri: Uri) {
    val bytes = api.media(id)
    withContext(Dispatchers.IO) {
        val out = context.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException(tr("无法写入所选位置"))
        out.use { it.write(bytes) }
    }
    // The caller's scope may resume on the IO thread; a toast needs the main thread.
    withContext(Dispatchers.Main) { Toast.makeText(context, tr("已保存"), Toast.LENGTH_SHORT).show() }
}
