package com.solmedex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val pm get() = shadowOf(compose.activity.packageManager)
    private fun gone(text: String) = compose.waitUntil(15_000) { !has(text) }

    /** What a device reads from the archive and the installed app: package, version, signer. */
    private fun archive(file: File, signer: String, code: Long = 2) {
        pm.getInternalMutablePackageInfo("com.solmedex.app").signatures = arrayOf(Signature("0a0b"))
        pm.setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = "com.solmedex.app"; longVersionCode = code; signatures = arrayOf(Signature(signer)) })
    }

    /** Publishes release 2 and brings the app back from the background, which checks again. */
    private fun publish(served: ByteArray = apk) {
        backend.publishRelease(2, "1.1.0", "修复若干问题。", apk, served = served)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("新版 solmeDex 1.1.0")
    }

    // The dialog opens on start; the download shows progress and is checked and verified; the
    // older package is removed; the install asks for the permission, then hands the file to the
    // installer through the FileProvider.
    @Test fun update() {
        val old = File(compose.activity.cacheDir, "updates/solmeDex-1.apk").apply { parentFile!!.mkdirs(); writeText("1") }
        archive(File(old.parentFile, "solmeDex-2.apk"), "0a0b")
        publish(); assertTrue(has("修复若干问题。"))
        val updates = ViewModelProvider(compose.activity)[AppUpdates::class.java]
        val seen = mutableSetOf<Int>()
        val watch = Snapshot.registerGlobalWriteObserver { updates.progress?.let(seen::add) }
        button("下载更新").performClick(); waitFor("安装更新"); watch.dispose()
        assertTrue(seen.first() == 0 && seen.any { it in 1..99 } && 100 in seen && !old.exists())
        button("安装更新").performClick()
        val ask = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        pm.setCanRequestPackageInstalls(true)
        shadowOf(compose.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val install = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.solmedex.app.files/updates/solmeDex-2.apk" to "application/vnd.android.package-archive", install.data.toString() to install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        gone("新版 solmeDex 1.1.0")
    }

    // Bytes that do not match the published checksum are refused; 稍后再说 dismisses.
    @Test fun corrupted() {
        publish(apk.copyOf().also { it[7] = 1 })
        button("下载更新").performClick(); waitFor("未能下载并校验安装包，请重试。")
        click("稍后再说"); gone("新版 solmeDex 1.1.0")
    }

    // A release is offered only when newer and for this package; a bad name, size or checksum is
    // refused. The archive must carry this package, the release's code and the installed signer.
    @Test fun rules() {
        val sum = "0f".repeat(32)
        fun json(code: Long = 2, pkg: String = "com.solmedex.app", size: Long = 9, sha: String = sum, name: String = "1.1") =
            JSONObject().put("versionCode", code).put("packageName", pkg).put("versionName", name).put("size", size).put("sha256", sha).put("notes", " 说明 ")
        assertEquals(AppRelease(2, "1.1", 9, sum, "说明"), AppRelease.newer(json(), 1))
        assertNull(AppRelease.newer(json(code = 1), 1)); assertNull(AppRelease.newer(json(pkg = "com.other"), 1))
        for (bad in listOf(json(name = " "), json(size = 0), json(size = 268_435_457), json(sha = "0F".repeat(32)), json(sha = sum + "0")))
            assertThrows(IllegalArgumentException::class.java) { AppRelease.newer(bad, 1) }
        val file = File(compose.activity.cacheDir, "a.apk"); val release = AppRelease(2, "1.1", 9, sum, "")
        archive(file, "0a0b"); verifyArchive(compose.activity, file, release)
        for ((signer, code) in listOf("0c0d" to 2L, "0a0b" to 3L)) {
            archive(file, signer, code)
            assertEquals("安装包版本或签名校验失败", assertThrows(IllegalStateException::class.java) { verifyArchive(compose.activity, file, release) }.message)
        }
    }
}
