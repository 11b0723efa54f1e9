package com.solmedex.app

import android.content.Context
import java.io.File

// Downloads the archive of all chats into the cache; the caller hands it to the save dialog.
internal suspend fun exportChats(context: Context, api: Api): File {
    val file = File.createTempFile("solmeDex-chats-", ".zip", context.cacheDir)
    try {
        api.exportTo(file)
        return file
    } catch (error: Throwable) {
        file.delete()
        throw error
    }
}
