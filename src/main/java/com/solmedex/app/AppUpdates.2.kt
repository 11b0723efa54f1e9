package com.solmedex.app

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
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.net.toUri
import java.io.File

private const val APK_MIME = "application/vnd.android.package-archive"
private const val RELEASE_PATH = "/updates/android"

/**
 * Each byte becomes two lowercase hex digits, e.g. bytes 0x0a, -1 give "0aff".
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** 校验安装包与当前应用的包名、签名一致，且版本号为目标版本并高于当前版本。 */
internal fun verifyArchive(context: Context, file: File, release: AppRelease) {
    val manager = context.packageManager
    val installed = manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    val archive = manager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
    val signatures = installed.signatures.orEmpty().toSet()
    // Requiring a non-empty signer set stops two empty sets from comparing equal. The archive must
    // carry exactly the release's version code, and that code must be above the installed one, so
    // neither a mismatched file nor a downgrade passes.
    check(
        archive != null && archive.packageName == context.packageName &&
            PackageInfoCompat.getLongVersionCode(archive) == release.code &&
            release.code > PackageInfoCompat.getLongVersionCode(installed) &&
            signatures.isNotEmpty() && archive.signatures.orEmpty().toSet() == signatures
    ) { tr("安装包版本或签名校验失败") }
}

/** 显示新版本信息，并通过系统安装器安装更新。 */
@Composable
fun UpdateDialog(state: AppUpdates) {
    val release = state.release ?: return
    val context = LocalContext.current

    fun install() {
        val apk = state.apk ?: return
        // getUriForFile throws IllegalArgumentException if this authority or the file's directory
        // is not configured for the provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri("solmeDex", uri)
        try {
            context.startActivity(intent)
            // Dismissing only after startActivity returns keeps the dialog open to show the error
            // if no installer accepts the intent.
            state.dismiss()
        } catch (e: RuntimeException) {
            state.message = tr("无法打开系统安装器，请检查设备的安装限制。")
        }
    }

    // The user may come back from the settings page without granting, so the permission is checked
    // again here.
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
                    // progress is a percentage, e.g. 45 becomes 0.45 of the bar.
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
                Text(if (progress == null) tr("稍后再说") else tr("取消下载"))
            }
        }
    )
}
