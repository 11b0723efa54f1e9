package com.solmedex.app

import android.content.Context
import android.net.Uri
import java.io.File

// Stream the cached export onto the SAF destination the user chose. `wt`
// truncates the target first. `use` closes both streams even on failure.
internal suspend fun copyExportTo(ctx: Context, target: Uri, cached: File): Long {
    val out = ctx.contentResolver.openOutputStream(target, "wt")
        ?: throw IllegalStateException(tr("无法写入所选位置"))
    // Returns the byte count from copyTo; an empty cache gives zero.
    return out.use { cached.inputStream().use { it.copyTo(out) } }
}
