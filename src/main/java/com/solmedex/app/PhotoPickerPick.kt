package com.solmedex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Loads the picked photo and hands it to onPhoto; the reading flag is set
// meanwhile and failures are reported through notify.
internal suspend fun pickLocal(onPhoto: (String) -> Unit, context: Context, uri: Uri, notify: (String) -> Unit, reading: MutableState<Boolean>) {
    reading.value = true
    // onPhoto runs only if photoData succeeds; exceptions from onPhoto itself are also reported.
    try { onPhoto(photoData(context, uri)) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { notify(e.message ?: tr("无法读取所选图片")) }
    finally { reading.value = false }
}
