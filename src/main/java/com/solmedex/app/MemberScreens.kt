/*
 * Builds the signed-in member's screens: profile editing and password change, support tickets with
 * optional screenshots, QA and notice content, and a chat-export button. Picked images pass
 * through PhotoPicker into photoData, which downsamples and JPEG-compresses them into Base64 text
 * that the screens attach to JSON requests. Stored images come back through PrivatePhoto, which
 * fetches bytes by path and decodes them off the main thread. Every screen wraps its body in
 * MemberPage and shows failures as text or via notify. Coroutine cancellation is always rethrown
 * so that leaving a screen is not reported as an error.
 */
package com.solmedex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Decodes the image twice: once for its size only, then at a reduced sample size. It returns the
 * JPEG bytes as unwrapped Base64 text. Runs on the IO dispatcher. Unreadable images and oversized
 * results throw IllegalArgumentException or IllegalStateException with a translated message, which
 * callers pass to notify.
 */
internal suspend fun photoData(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels. If the
    // stream cannot be opened, both stay at their defaults, and the require below rejects the
    // image.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { tr("无法读取所选图片") }

    // A new Options starts with inSampleSize 0, so the loop treats it as 1.
    val options = BitmapFactory.Options()
    // Doubles the sample size until the longer side, divided by it, is at most 1700. For example,
    // 4000x3000 gives 4000/1 and then 4000/2=2000, both over 1700, so the size becomes 4. Then
    // 4000/4=1000 stops the loop, and the image decodes at about 1000x750.
    while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize.coerceAtLeast(1) > 1700) {
        options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
    }
    // The uri is opened a second time because the first stream was consumed by the bounds pass.
    val bitmap = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, options)
    } ?: error(tr("无法读取所选图片"))
    try {
        val stream = ByteArrayOutputStream()
        // Quality 82 JPEG. The 2,000,000-byte cap applies to the compressed bytes, before Base64
        // grows them by about a third.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream)
        require(stream.size() <= 2_000_000) { tr("图片过大，请选择较小的截图") }
        // NO_WRAP keeps the Base64 on one line so it can go straight into a JSON string field.
        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    } finally {
        // The bitmap is freed whether encoding succeeded or the size check threw.
        bitmap.recycle()
    }
}

/**
 * Button that opens the system content picker for images and converts the chosen one with
 * photoData. It hands the Base64 to onPhoto, or the error message to notify. A cancelled pick
 * (null uri) does nothing.
 */
@Composable
private fun PhotoPicker(
    label: String,
    enabled: Boolean,
    notify: (String) -> Unit,
    onPhoto: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables the button while a conversion is running, so a second pick cannot start before the
    // first finishes.
    var working by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                working = true
                try {
                    // photoData switches to IO itself, so this coroutine can stay on the
                    // composition scope and update working directly.
                    onPhoto(photoData(context, uri))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notify(e.message ?: tr("图片处理失败"))
                } finally {
                    working = false
                }
            }
        }
    }
    OutlinedButton(
        enabled = enabled && !working,
        onClick = { launcher.launch("image/*") },
    ) { Text(label) }
}

/**
 * Shows an image loaded from path through api.picture, or nothing at all while loading, on
 * failure, or when the bytes do not decode. Changing refresh forces a reload even when path is
 * unchanged.
 */
@Composable
fun PrivatePhoto(api: Api, path: String, modifier: Modifier, refresh: Int = 0) {
    // Keyed like the effect, so a new path or refresh value clears the old bitmap instead of
    // showing it until the reload completes.
    var image by remember(api, path, refresh) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(api, path, refresh) {
        try {
            val bytes = api.picture(path)
            // Decoding runs on the Default dispatcher. A null result from undecodable bytes leaves
            // image null, so nothing is drawn.
            image = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A photo that cannot be loaded is simply not shown.
        }
    }
    image?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Two-step export. The click builds an archive with exportChats, then opens a create-document
 * picker named after it. The picker result copies the file from cacheDir to the chosen location
 * and deletes the cached copy.
 */
@Composable
fun ExportButton(api: Api, notify: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable so the pending archive name survives activity recreation while the system picker is
    // in front. It is non-empty exactly while a picker result is awaited.
    var fileName by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val openDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { destination ->
        val file = File(context.cacheDir, fileName)
        // Cleared before copying, so the button is enabled again even if the copy fails.
        fileName = ""
        // A missing cache file means there is nothing to copy or delete, and the result is
        // ignored.
        if (file.isFile) {
            scope.launch {
                busy = true
                try {
                    withContext(Dispatchers.IO) {
                        // A null destination means the picker was cancelled. Nothing is copied,
                        // but the finally block still deletes the cached archive.
                        destination?.let { uri ->
                            context.contentResolver.openOutputStream(uri)?.use { output ->
                                file.inputStream().use { it.copyTo(output) }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notify(e.message ?: tr("导出失败"))
                } finally {
                    // The cached archive is removed after success, cancellation of the picker, or
                    // a copy error alike.
                    file.delete()
                    busy = false
                }
            }
        }
    }
    // The button stays disabled from the click until the picker returns. busy covers the build,
    // and a non-empty fileName covers the wait for the picker.
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && fileName.isEmpty(),
        onClick = {
            scope.launch {
                busy = true
                try {
                    val archive = exportChats(context, api)
                    // fileName must be set before launching the picker, because the result
                    // callback reads it to find the file in cacheDir.
                    fileName = archive.name
                    openDocument.launch(archive.name)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notify(e.message ?: tr("导出失败"))
                } finally {
                    busy = false
                }
            }
        },
    ) { Text(if (busy) tr("正在导出…") else tr("导出所有对话")) }
}

/**
 * Page frame: the shared header with a back action, above a vertically scrolling column with 20dp
 * padding and 12dp spacing. The body is composed in that column.
 */
@Composable
fun MemberPage(title: String, back: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        PageHead(title, back)
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = body,
        )
    }
}

/**
 * Loads /me, then lets the member change nickname and avatar through a PATCH, or change password
 * through a POST. The new session token from the POST is handed to onPassword. avatarVersion is
 * the single reload counter: it reruns the load, refreshes the avatar image, and drives the retry
 * button.
 */
@Composable
fun ProfilePage(api: Api, back: () -> Unit, notify: (String) -> Unit, onPassword: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var data by remember(api) { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Overwritten by every successful load, so a reload replaces an unsaved edit with the server
    // value.
    var nickname by rememberSaveable { mutableStateOf("") }
    // Base64 of a newly picked avatar. It stays null until one is picked and is cleared after a
    // successful save.
    var avatar by remember { mutableStateOf<String?>(null) }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var avatarVersion by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // Runs a suspend action with busy set, so every action button stays disabled until it ends.
    // Any non-cancellation error message goes to notify.
    fun perform(action: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notify(e.message ?: tr("保存失败"))
            } finally {
                busy = false
            }
        }
    }
    // Reruns whenever avatarVersion changes: on retry, and after each successful profile save.
    LaunchedEffect(api, avatarVersion) {
        try {
            data = api.get("/me")
            // Uses the local state just assigned; data is non-null here because the previous line
            // succeeded.
            nickname = data!!.string("nickname")
            error = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: tr("加载失败")
        }
    }
    MemberPage(tr("个人资料"), back) {
        if (error.isNotEmpty()) {
            Text(error)
            // Incrementing avatarVersion restarts the load effect above.
            TextButton(onClick = { avatarVersion++ }) { Text(tr("重试")) }
        }
        data?.let { profile ->
            Text(tr("登录邮箱（只读）"), style = MaterialTheme.typography.labelMedium)
            Text(profile.string("email"))
            if (profile.optBoolean("has_avatar")) {
                // Passing avatarVersion as refresh makes the image reload after a save, even
                // though the path never changes.
                PrivatePhoto(
                    api,
                    "/me/avatar",
                    Modifier
                        .size(72.dp)
                        .clip(CircleShape),
                    avatarVersion,
                )
            }
            PhotoPicker(
                label = if (avatar == null) tr("选择头像") else tr("已选择头像"),
                enabled = !busy,
                notify = notify,
                onPhoto = { avatar = it },
            )
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it.take(60) },
                label = { Text(tr("昵称")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                enabled = !busy,
                onClick = {
                    perform {
                        // The nickname is always sent, trimmed. The avatar field is added only
                        // when a new picture was picked.
                        val fields = JSONObject().put("nickname", nickname.trim())
                        avatar?.let { fields.put("avatar_base64", it) }
                        api.send("/me/profile", "PATCH", fields)
                        // Triggers both a profile reload and an avatar image refresh.
                        avatarVersion++
                        avatar = null
                        notify(tr("已更新"))
                    }
                },
            ) { Text(tr("保存")) }

            HorizontalDivider()
            Text(tr("修改密码"), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = oldPassword,
                onValueChange = { oldPassword = it },
                label = { Text(tr("当前密码")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it.take(128) },
                label = { Text(tr("新密码（8-128）")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                enabled = !busy && oldPassword.isNotBlank() && newPassword.length in 8..128,
                onClick = {
                    perform {
                        // The response must contain a token string. getString throws if it is
                        // absent, and that error is reported through notify.
                        val result = api.send(
                            "/me/password",
                            "POST",
                            JSONObject()
                                .put("old_password", oldPassword)
                                .put("new_password", newPassword),
                        )
                        notify(tr("密码已更新，请重新登录"))
                        // Called only after the server accepts the change, with the session token it returns.
                        onPassword(result.getString("token"))
                    }
                },
            ) { Text(tr("更新密码")) }
        }
    }
}

/**
 * Maps a ticket status to its label. Any value other than pending or replied, including an empty
 * one, shows as closed.
 */
private fun ticketStatus(value: String): String = when (value) {
    "pending" -> tr("待处理")
    "replied" -> tr("已回复")
    else -> tr("已关闭")
}

/**
 * Support tickets with three views chosen by state: the compose form when composing, one ticket
 * when openId is non-zero, and the list otherwise. A single polling loop refreshes whichever data
 * the current view needs every 4 seconds. Submitting requires the activated flag from /me.
 */
@Composable
fun SupportPage(api: Api, back: () -> Unit, notify: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // 0 means no ticket is open; any other value is the id of the ticket being viewed.
    var openId by rememberSaveable { mutableLongStateOf(0L) }
    var composing by rememberSaveable { mutableStateOf(false) }
    var licensed by remember { mutableStateOf(false) }
    var ready by remember { mutableStateOf(false) }
    var tickets by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var title by rememberSaveable { mutableStateOf("") }
    var body by rememberSaveable { mutableStateOf("") }
    // Sent with each submission and replaced only after a successful one. A retry after a failed
    // send therefore reuses the same request_id.
    var requestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var screenshot by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Back steps out one level: from the form to the list, from a ticket to the list, and only
    // from the list off the page.
    fun closeCurrent() {
        when {
            composing -> composing = false
            openId != 0L -> openId = 0L
            else -> back()
        }
    }
    // Restarts on every view change. Polling stops whenever the view changes and begins again for
    // the new view.
    LaunchedEffect(api, openId, composing) {
        // Clears the previous ticket so it is not shown under a new id before the first fetch
        // returns.
        detail = null
        // Poll either the open ticket or the activation state and ticket list.
        while (isActive) {
            try {
                if (openId != 0L) {
                    detail = api.get("/me/tickets/$openId")
                } else {
                    // While composing, openId is 0, so this branch keeps refreshing the activation
                    // flag and enabling or disabling the submit button.
                    licensed = api.get("/me").optBoolean("activated")
                    // ready marks that activation has been checked at least once. The list view
                    // uses it so the not-activated and empty-list messages don't appear before any
                    // answer.
                    ready = true
                    tickets = api.get("/me/tickets").items("items")
                }
                error = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: tr("加载失败")
            }
            delay(4_000)
        }
    }
    // Enabled only inside the form or a ticket, so back from the list falls through to the page's
    // outer handling.
    BackHandler(composing || openId != 0L) { closeCurrent() }
    MemberPage(if (composing) tr("提交工单") else tr("售后工单"), ::closeCurrent) {
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        when {
            composing -> {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        "请勿提交身份证、银行卡、护照、访问令牌、密码、汇率接口密钥或其他敏感信息。处理人员不会要求你在此同步密码、令牌或银行/支付密码到 Acme 或 Telegram；截图如含个人信息请先打码。",
                        modifier = Modifier.padding(12.dp),
                    )
                }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(140) },
                    label = { Text(tr("标题")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it.take(8_000) },
                    label = { Text(tr("详细描述（请先打码截图中的敏感信息）")) },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
                PhotoPicker(
                    label = if (screenshot == null) tr("添加截图（选填）") else tr("更换截图"),
                    enabled = !busy,
                    notify = notify,
                    onPhoto = { screenshot = it },
                )
                if (screenshot != null) {
                    TextButton(onClick = { screenshot = null }) { Text(tr("移除截图")) }
                }
                // licensed is rechecked here, because the form stays open even if activation
                // changes during polling.
                Button(
                    enabled = licensed && !busy && title.isNotBlank() && body.isNotBlank(),
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                api.send(
                                    "/me/tickets",
                                    "POST",
                                    JSONObject()
                                        .put("request_id", requestId)
                                        .put("title", title.trim())
                                        .put("description", body.trim())
                                        .also { request ->
                                            screenshot?.let { request.put("screenshot_base64", it) }
                                        },
                                )
                                title = ""
                                body = ""
                                screenshot = null
                                // After success, the form is emptied and a fresh request_id is
                                // made. The page returns to the list, which restarts polling of
                                // the list.
                                requestId = UUID.randomUUID().toString()
                                composing = false
                                openId = 0L
                                notify(tr("工单已提交"))
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                notify(e.message ?: tr("提交失败"))
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text(tr("提交")) }
            }

            // Nothing is shown for the ticket until its first fetch fills detail.
            openId != 0L -> detail?.let { ticket ->
                Text("#$openId · ${ticketStatus(ticket.string("status"))}")
                Text(ticket.string("title"), style = MaterialTheme.typography.titleLarge)
                Text(ticket.string("description"))
                if (ticket.optBoolean("has_screenshot")) {
                    PrivatePhoto(
                        api,
                        "/me/tickets/$openId/image",
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 480.dp),
                    )
                }
                HorizontalDivider()
                Text(tr("官方回复"), style = MaterialTheme.typography.titleMedium)
                // Replies are listed in the order the server returns them, each under its creation
                // date.
                val replies = ticket.items("replies")
                if (replies.isEmpty()) Text(tr("暂无回复"))
                replies.forEach { reply ->
                    Text(dateLabel(reply.string("created_at")))
                    Text(reply.string("body"))
                }
            }

            else -> {
                if (ready && !licensed) {
                    Text(
                        tr("请先兑换激活码后再提交工单"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Also disabled until the first activation check completes.
                Button(enabled = ready && licensed, onClick = { composing = true }) {
                    Text(tr("提交工单"))
                }
                if (ready && tickets.isEmpty()) Text(tr("暂无工单"))
                tickets.forEach { ticket ->
                    OutlinedCard(
                        onClick = { openId = ticket.getLong("id") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text(ticket.string("title"))
                            Text(
                                "#${ticket.getLong("id")} · ${ticketStatus(ticket.string("status"))} · ${dateLabel(ticket.string("created_at"))}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows server-managed content for kind, polled every 4 seconds in the current app language. The
 * kind "qa" selects the help-center title and hides update dates. Items are grouped under
 * translated category headings.
 */
@Composable
fun ContentPage(api: Api, kind: String, back: () -> Unit) {
    var items by remember(api, kind) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Reading Words.language during composition lets a language switch recompose this page. As an
    // effect key, it restarts polling with the new lang parameter.
    val refreshLanguage = Words.language
    LaunchedEffect(api, kind, refreshLanguage) {
        while (isActive) {
            try {
                items = api.get("/me/content/$kind?lang=$refreshLanguage").items("items")
                loaded = true
                error = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: tr("加载失败")
            }
            delay(4_000)
        }
    }
    val title = if (kind == "qa") tr("QA 帮助中心") else tr("公告栏")
    MemberPage(title, back) {
        if (error.isNotBlank()) Text(error)
        // loaded keeps the empty message hidden until the first successful fetch.
        if (loaded && items.isEmpty()) Text(tr("暂无内容"))
        // groupBy keeps categories in the order of their first item, and items in server order
        // within each group.
        items.groupBy { it.string("category") }.forEach { (category, rows) ->
            if (category.isNotEmpty()) {
                Text(Words.content(category), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            }
            rows.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.string("title"), style = MaterialTheme.typography.titleMedium)
                    Text(item.string("body"))
                    if (kind != "qa") {
                        Text(dateLabel(item.string("updated_at")), style = MaterialTheme.typography.labelSmall)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
