/*
 * Builds the Compose screens for signing in, the account page and the preferences page. Each
 * screen keeps its form in local state objects and hands those objects to suspend helpers such as
 * submitAuth, sendAuthCode, redeemCode and savePreferences, launched in the screen's coroutine
 * scope. A busy or sending flag is raised before each launch, so the button disables on the next
 * recomposition. Loads run in LaunchedEffect blocks keyed on the Api and a counter, so bumping the
 * counter reloads. A 401 ApiError calls the logout callback, and any other failure becomes an
 * on-screen message.
 */
package com.solmedex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private typealias Labels = ComposableSingletonsAccountScreens

/** Switches the sign-in form to another mode, clearing the code, the password and any message. */
internal fun selectAuthMode(
    modeState: MutableState<SignInMode>,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    shownState: MutableState<Boolean>,
    messageState: MutableState<String>,
    mode: SignInMode,
) {
    modeState.value = mode
    // The address and invite are left untouched, so switching modes keeps the e-mail already
    // typed.
    codeState.value = ""
    passwordState.value = ""
    // shown goes back to false, so the new mode starts with the password masked.
    shownState.value = false
    messageState.value = ""
}

/** Sign-in, sign-in by e-mail code, registration and password reset, and the service address. */
@Composable
fun AuthScreen(api: Api, endpoint: String, onEndpoint: (String) -> Unit, onToken: (String) -> Unit, notify: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val address = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    // Unlike the address, code, invite and mode, the password, visibility flag, message and busy
    // flags use remember. They are not put into saved instance state and start empty after the
    // activity is recreated.
    val password = remember { mutableStateOf("") }
    val invite = rememberSaveable { mutableStateOf("") }
    val mode = rememberSaveable { mutableStateOf(SignInMode.PASSWORD) }
    val shown = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // Deadline for resending a code, compared against SystemClock.elapsedRealtime in milliseconds;
    // the initial 0 is already in the past, so there is no wait.
    val cooldown = remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The service address being edited; null while its dialog is closed.
    var editing by remember { mutableStateOf<String?>(null) }
    var endpointError by remember { mutableStateOf("") }
    // Keyed on the deadline, so a new deadline restarts the loop. It refreshes now once a second
    // until the deadline passes, which is what makes the countdown label recompose.
    LaunchedEffect(cooldown.longValue) {
        now = SystemClock.elapsedRealtime()
        while (now < cooldown.longValue) { delay(1_000); now = SystemClock.elapsedRealtime() }
    }
    // Whole seconds left, rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms gives
    // 1. A passed deadline, e.g. -2000 ms, gives -1 before coerceAtLeast makes it 0.
    val wait = ((cooldown.longValue - now + 999) / 1_000).coerceAtLeast(0)
    val current = mode.value
    // PASSWORD asks only for a password and CODE only for a code; REGISTER and RESET pass both
    // checks and ask for both.
    val needsCode = current != SignInMode.PASSWORD
    val needsPassword = current != SignInMode.CODE
    // Every mode change goes through selectAuthMode, so no code or password typed for one mode
    // carries into another.
    fun select(next: SignInMode) = selectAuthMode(mode, code, password, shown, message, next)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mark(Modifier.size(64.dp))
        Text("solmeDex", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        // The PASSWORD and CODE chips appear only in those two modes. REGISTER and RESET show
        // their name as a heading and are left through the link row below.
        if (current == SignInMode.PASSWORD || current == SignInMode.CODE) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (option in listOf(SignInMode.PASSWORD, SignInMode.CODE)) {
                FilterChip(current == option, { select(option) }, label = { Text(option.label()) })
            }
        } else Text(current.label(), style = MaterialTheme.typography.titleLarge)
        // The address is trimmed and cut to 254 characters on every change, so a pasted address
        // with spaces is stored without them.
        OutlinedTextField(
            address.value, { address.value = it.trim().take(254) }, Modifier.fillMaxWidth(),
            label = Labels.lambda_1851643878, leadingIcon = Labels.lambda_1187651560, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // sending is set before the coroutine starts, so the send button disables on the next
        // frame. It also stays off while the countdown runs or the address is blank.
        if (needsCode) OutlinedTextField(
            code.value, { code.value = it.trim().take(12) }, Modifier.fillMaxWidth(),
            label = Labels.lambda_1949314091, supportingText = Labels.lambda_833207330, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailingIcon = {
                TextButton(
                    { sending.value = true; scope.launch { sendAuthCode(api, notify, address, mode, cooldown, message, sending) } },
                    enabled = address.value.isNotBlank() && !sending.value && wait == 0L,
                ) { Text(if (wait > 0) tr("{0} 秒后重发", wait) else tr("发送验证码")) }
            },
        )
        // The password is capped at 128 characters but not trimmed, so leading or trailing spaces
        // are part of it.
        if (needsPassword) OutlinedTextField(
            password.value, { password.value = it.take(128) }, Modifier.fillMaxWidth(),
            label = { Text(if (current == SignInMode.RESET) tr("新密码") else tr("密码")) },
            leadingIcon = Labels.lambda_2111230166,
            supportingText = if (current == SignInMode.PASSWORD) null else Labels.lambda_990062643,
            trailingIcon = { TextButton({ shown.value = !shown.value }) { Text(if (shown.value) tr("隐藏") else tr("显示")) } },
            visualTransformation = if (shown.value) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Only registration shows the invite field, but its value survives mode switches and is
        // passed to submitAuth in every mode.
        if (current == SignInMode.REGISTER) OutlinedTextField(
            invite.value, { invite.value = it.trim().take(64) }, Modifier.fillMaxWidth(),
            label = Labels.lambda_1768913677, leadingIcon = Labels.lambda_472458763, singleLine = true,
        )
        if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.error)
        // Sign-in takes any password; a new one must have 8 to 128 characters.
        val ready = address.value.isNotBlank() && (!needsCode || code.value.isNotBlank()) &&
            (!needsPassword || if (current == SignInMode.PASSWORD) password.value.isNotEmpty() else password.value.length in 8..128)
        // busy is raised and the old message cleared before launching. The button needs both ready
        // and !busy, e.g. in REGISTER a 7-character password keeps it disabled.
        Button(
            {
                busy.value = true; message.value = ""
                scope.launch { submitAuth(needsCode, needsPassword, api, notify, onToken, address, code, password, mode, invite, shown, message, busy) }
            },
            Modifier.fillMaxWidth(), enabled = ready && !busy.value,
        ) { Text(current.label()) }
        // REGISTER and RESET offer only a way back to PASSWORD; the two sign-in modes offer links
        // to RESET and REGISTER.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            if (current == SignInMode.REGISTER || current == SignInMode.RESET) TextButton({ select(SignInMode.PASSWORD) }, content = Labels.lambda_685863013)
            else {
                TextButton({ select(SignInMode.RESET) }, content = Labels.lambda_905023315)
                TextButton({ select(SignInMode.REGISTER) }, content = Labels.lambda_1351860953)
            }
        }
        HorizontalDivider()
        Labels.lambda_911523827()
        // Opens the address dialog seeded with the current endpoint and clears any message left
        // from an earlier attempt.
        TextButton({ editing = endpoint; endpointError = "" }) { Text(endpoint, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
    // The dialog exists only while editing is non-null. Its text field writes straight into
    // editing, so value is the latest text.
    editing?.let { value ->
        AlertDialog(
            { editing = null },
            confirmButton = {
                // An address the rules refuse keeps the dialog open with its message and changes nothing.
                TextButton({
                    try { onEndpoint(value); editing = null } catch (error: IllegalArgumentException) { endpointError = error.message.orEmpty() }
                }, content = Labels.lambda_680507066)
            },
            dismissButton = { TextButton({ editing = null }, content = Labels.lambda_1225379640) },
            title = Labels.lambda_911523827,
            text = {
                OutlinedTextField(
                    value, { editing = it; endpointError = "" }, Modifier.fillMaxWidth(), label = Labels.lambda_432406760,
                    singleLine = true, isError = endpointError.isNotEmpty(),
                    supportingText = if (endpointError.isEmpty()) null else ({ Text(endpointError) }),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
            },
        )
    }
}

/** The account page: profile summary, activation code, invite code, export, announcements and logout. */
@Composable
fun AccountScreen(api: Api, back: () -> Unit, onLogout: () -> Unit, notify: (String) -> Unit, onPage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on api, so a new client discards the old profile, and no profile is shown until /me
    // answers again.
    val profile = remember(api) { mutableStateOf<JSONObject?>(null) }
    // Bumped to load /me again.
    val request = remember { mutableIntStateOf(0) }
    val code = rememberSaveable { mutableStateOf("") }
    val redeeming = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    // Reruns when the client changes or request is bumped. CancellationException is rethrown so a
    // cancelled load is not shown as an error. A 401 logs out, and any other failure keeps the
    // last loaded profile and shows its message.
    LaunchedEffect(api, request.intValue) {
        try {
            profile.value = api.get("/me")
            error = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is ApiError && e.status == 401) onLogout() else error = e.message ?: tr("加载失败")
        }
    }
    MemberPage(tr("个人中心"), back) {
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error)
            // Retrying bumps request, which restarts the LaunchedEffect above; the error stays on
            // screen until a load succeeds.
            TextButton({ request.intValue++ }, content = Labels.lambda_1206180226)
        }
        // Everything in this block appears only once a profile has loaded. The heading falls back
        // to the e-mail when the nickname is blank.
        profile.value?.let { me ->
            Text(me.string("nickname").ifBlank { me.string("email") }, style = MaterialTheme.typography.titleLarge)
            Text(me.string("email"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(if (me.optBoolean("activated")) tr("已激活") else tr("未激活"), style = MaterialTheme.typography.labelLarge)
            ToolRow(R.drawable.ic_user_round, tr("个人资料")) { onPage("profile") }
            ToolRow(R.drawable.ic_messages_square, tr("公告栏")) { onPage("announcements") }
            HorizontalDivider()
            // The activation code is capped at 64 characters but, unlike the sign-in fields, not
            // trimmed.
            OutlinedTextField(
                code.value, { code.value = it.take(64) }, Modifier.fillMaxWidth(),
                label = Labels.lambda_1678371689, leadingIcon = Labels.lambda_381916775, singleLine = true,
            )
            // redeeming is set before launching, and redeemCode is handed the profile and request
            // states along with the code.
            Button(
                { redeeming.value = true; scope.launch { redeemCode(api, notify, onLogout, code, profile, request, redeeming) } },
                Modifier.fillMaxWidth(), enabled = code.value.isNotBlank() && !redeeming.value,
            ) { Text(tr("兑换")) }
            val invite = me.string("invite_code")
            // The invite block is hidden when the profile has no invite code.
            if (invite.isNotEmpty()) {
                HorizontalDivider()
                Text(tr("邀请码：{0}", invite))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({
                        // The clipboard gets the bare code under the label solmeDex, while sharing
                        // sends the full translated sentence.
                        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        manager.setPrimaryClip(ClipData.newPlainText("solmeDex", invite))
                        notify(tr("邀请码已复制"))
                    }, content = Labels.lambda_1596418937)
                    OutlinedButton({
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tr("邀请码：{0}", invite))
                        // A null chooser title leaves the system's default title.
                        context.startActivity(Intent.createChooser(send, null))
                    }, content = Labels.lambda_197078940)
                }
            }
        }
        // Export and logout sit outside the profile block, so they stay available when /me failed.
        HorizontalDivider()
        ExportButton(api, notify)
        OutlinedButton({ confirm = true }, Modifier.fillMaxWidth(), content = Labels.lambda_1980153793)
    }
    // Logout runs only from this dialog's confirm button, after the dialog has been closed.
    if (confirm) AlertDialog(
        { confirm = false },
        confirmButton = { TextButton({ confirm = false; onLogout() }, content = Labels.lambda_1459481497) },
        dismissButton = { TextButton({ confirm = false }, content = Labels.lambda_1389833623) },
        title = Labels.lambda_475751954,
    )
}

/** Copies the server's preferences into the page's fields and makes them the new baseline. */
internal fun readPreferences(
    baseline: MutableState<JSONObject>,
    instructions: MutableState<String>,
    prompt: MutableState<String>,
    enabled: MutableState<Boolean>,
    memories: MutableState<List<String>>,
    removed: MutableState<Set<String>>,
    presets: MutableState<List<JSONObject>>,
    result: JSONObject,
) {
    // baseline holds the full response, including keys this page has no field for.
    baseline.value = result
    instructions.value = result.string("instructions")
    prompt.value = result.string("system_prompt")
    enabled.value = result.optBoolean("memory_enabled")
    memories.value = strings(result.optJSONArray("memories"))
    // Pending removals are cleared because they name entries of the list being replaced.
    removed.value = emptySet()
    presets.value = items(result, "presets")
}

/** The preferences page: appearance, then instructions, system prompt and memory, saved together. */
@Composable
fun PreferenceScreen(
    api: Api,
    back: () -> Unit,
    notify: (String) -> Unit,
    onLogout: () -> Unit,
    appearance: Appearance,
    models: List<JSONObject>,
    onModel: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // baseline and loaded are keyed on api, so a new client hides the form until its preferences
    // load. The field states are not keyed and keep their text until readPreferences overwrites
    // them.
    val baseline = remember(api) { mutableStateOf(JSONObject()) }
    val instructions = remember { mutableStateOf("") }
    val prompt = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(false) }
    val memories = remember { mutableStateOf<List<String>>(emptyList()) }
    // Memories marked for removal; they go only when saved.
    val removed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val presets = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var loaded by remember(api) { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    var clearing by remember { mutableStateOf(false) }
    // loaded turns true only after readPreferences returns, so a failed first load leaves the form
    // hidden and shows the retry button.
    LaunchedEffect(api, reload) {
        try {
            readPreferences(baseline, instructions, prompt, enabled, memories, removed, presets, api.get("/v1/preferences"))
            loaded = true
            error.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is ApiError && e.status == 401) onLogout() else error.value = e.message ?: tr("加载失败")
        }
    }
    MemberPage(tr("个性化"), back) {
        AppearanceControls(appearance, models, onModel)
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // Retry appears only before the first successful load; a later error, e.g. from saving, is
        // shown without it.
        if (!loaded && error.value.isNotEmpty()) TextButton({ reload++ }, content = Labels.lambda_1602836600)
        if (loaded) {
            // Instructions and the system prompt are each cut to 4000 characters as they are
            // typed.
            OutlinedTextField(
                instructions.value, { instructions.value = it.take(4_000) }, Modifier.fillMaxWidth(),
                label = Labels.lambda_966120818, placeholder = Labels.lambda_1990354223, minLines = 3,
            )
            OutlinedTextField(prompt.value, { prompt.value = it.take(4_000) }, Modifier.fillMaxWidth(), label = Labels.lambda_199618793, minLines = 3)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("记忆"), Modifier.weight(1f))
                Switch(enabled.value, { enabled.value = it })
            }
            // Removal is by value because removed is a set of strings. Marking one memory hides
            // every identical entry, e.g. two copies of the same text both disappear.
            val kept = memories.value.filterNot { it in removed.value }
            kept.forEach { memory ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(memory, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    SmallAction(R.drawable.ic_x, tr("删除记忆")) { removed.value = removed.value + memory }
                }
            }
            // A note appears while removals are pending, since they take effect only when saved.
            if (removed.value.isNotEmpty()) Labels.lambda_644337465()
            // Clearing all is offered only while some memory is still shown.
            if (kept.isNotEmpty()) TextButton({ clearing = true }, content = Labels.lambda_1482494676)
            // Instructions, prompt, switch and removals are saved in one call; busy is set and the
            // old error cleared before launching.
            Button(
                { busy.value = true; error.value = ""; scope.launch { savePreferences(api, notify, onLogout, instructions, baseline, prompt, enabled, removed, memories, presets, error, busy) } },
                Modifier.fillMaxWidth(), enabled = !busy.value,
            ) { Text(tr("保存")) }
        }
    }
    // Confirming marks every memory for removal. As with single removals, nothing is sent until
    // Save is pressed.
    if (clearing) AlertDialog(
        { clearing = false },
        confirmButton = { TextButton({ clearing = false; removed.value = memories.value.toSet() }, content = Labels.lambda_746147249) },
        dismissButton = { TextButton({ clearing = false }, content = Labels.lambda_234807565) },
        title = Labels.lambda_1012668776,
    )
}
