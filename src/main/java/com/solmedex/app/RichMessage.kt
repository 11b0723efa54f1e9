/*
 * Shows message text through a page served from the app's assets in a WebView, with plain
 * selectable Compose text as a fallback until the page confirms it has rendered. RichMessage holds
 * the height the page reports back. When that height passes 16384 pixels, it caps the preview at
 * 300 dp and offers a full-screen dialog. MessageRenderer builds the WebView, answers only its own
 * render page and blocks other requests, and passes text, theme, size and language to the page
 * through the view's tag and a JavaScript call. CanvasDialog shows a message as raw text, as a
 * rich message, or as found markup inside a sandboxed iframe in a second WebView.
 */
package com.solmedex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * This address is never fetched from the network: shouldInterceptRequest answers it from assets,
 * and onPageFinished compares against this exact string before rendering.
 */
private const val RENDER_URL = "https://solmedex.invalid/render/message.html"

/**
 * Handing this empty response back from shouldInterceptRequest ends a request with no body. A new
 * stream is built on each call.
 */
private fun blocked(): WebResourceResponse =
    WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

/** Opens an http, https or mailto link in another app and returns true, so the view never navigates. */
private fun WebView.openOutside(uri: Uri): Boolean {
    // Other schemes are dropped without a message, and the return below still cancels navigation
    // for them.
    if (uri.scheme in setOf("http", "https", "mailto")) try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        // Without an app to handle the link, the user sees a short toast instead of the exception
        // escaping.
        Toast.makeText(context, tr("没有可打开此链接的浏览器"), Toast.LENGTH_SHORT).show()
    }
    return true
}

/** Passes the [RenderStyle] in the view's tag to the page and calls [onReady] once it has been shown. */
private fun WebView.render(onReady: () -> Unit) {
    // Until update has stored a RenderStyle in the tag, nothing is sent to the page.
    val style = tag as? RenderStyle ?: return
    // U+2028 and U+2029 are escaped so the quoted text stays a valid JavaScript string literal.
    val quoted = JSONObject.quote(style.text)
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")
    // The expression yields true only once the page defines showMessage. Before the page loads it
    // yields false, onReady is skipped, and onPageFinished calls render again. The callback also
    // checks that the tag still equals this style, so a reply for older text can't reveal the
    // view. Example: text hi, dark true, size 18 sends window.showMessage("hi",true,18,<quoted
    // lang>).
    evaluateJavascript(
        "typeof window.showMessage === 'function' && (window.showMessage(" +
            quoted + "," + style.dark + "," + style.size + "," + JSONObject.quote(style.lang) + "),true)"
    ) { if (it == "true" && tag == style) onReady() }
}

@Composable
fun RichMessage(text: String, dark: Boolean, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Starts at 24 dp in pixels, the renderer's minimum, and is replaced by each value the page
    // reports through onHeight.
    var measuredHeight by remember { mutableIntStateOf(with(density) { 24.dp.roundToPx() }) }
    var fullScreen by remember { mutableStateOf(false) }
    // 16384 is compared in pixels. At density 2, a report of 600 px gives a 300 dp preview, while
    // 20000 px gives a fixed 300 dp box plus the button below.
    val truncated = measuredHeight > 16384
    val previewHeight = if (truncated) 300.dp else with(density) { measuredHeight.toDp() }
    Column(modifier = modifier.fillMaxWidth()) {
        // Reported heights feed back into previewHeight, which becomes the fixed box height once
        // the page has rendered.
        MessageRenderer(text, dark, Modifier.fillMaxWidth(), previewHeight) {
            measuredHeight = it
        }
        if (truncated) TextButton(onClick = { fullScreen = true }) {
            Text(tr("查看全文"), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // The dialog creates a second, independent renderer. Its onHeight does nothing, so the
    // full-screen copy never resizes the inline preview.
    if (fullScreen) Dialog(
        onDismissRequest = { fullScreen = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                TextButton(onClick = { fullScreen = false }) { Text(tr("收起")) }
                // Without inlineHeight the slot takes the modifier as given, here filling the
                // dialog's remaining height.
                MessageRenderer(text, dark, Modifier.fillMaxWidth().weight(1f), onHeight = {})
            }
        }
    }
}

/**
 * Renders [text] in a WebView, showing it as plain selectable text until the page
 * has rendered it. With [inlineHeight], the view is kept between 24 and 300 dp
 * before rendering and takes [inlineHeight] afterwards.
 */
@Composable
private fun MessageRenderer(
    text: String, dark: Boolean, modifier: Modifier,
    inlineHeight: Dp? = null, onHeight: (Int) -> Unit
) {
    // With no appearance set, the size falls back to 16. The same number sizes the fallback text
    // and is sent to the page.
    val textScale = LocalAppearance.current?.size ?: 16
    val language = Words.language
    // The bridge is created once with the WebView, so it reads onHeight through this state to
    // reach the newest lambda.
    val currentOnHeight by rememberUpdatedState(onHeight)
    // Set to true only when the page confirms rendering or the main frame fails to load, and
    // nothing here sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    // Before expansion the fallback text sizes the box within 24 to 300 dp. After expansion,
    // inline use pins the box to inlineHeight.
    val slot = when {
        inlineHeight == null -> modifier
        expanded -> modifier.height(inlineHeight)
        else -> modifier.heightIn(min = 24.dp, max = 300.dp)
    }
    Box(modifier = slot, contentAlignment = Alignment.TopStart) {
        // The fallback text leaves the composition once expanded is true.
        if (!expanded) SelectionContainer {
            Text(
                text = text,
                modifier = Modifier.verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = textScale.sp)
            )
        }
        // The WebView stays laid out but transparent until the page has rendered the text.
        val webSlot = Modifier.matchParentSize().alpha(if (expanded) 1f else 0f)
        val factory = remember(currentOnHeight) { { ctx: Context ->
            WebView(ctx).apply {
                // A transparent background lets the surrounding Surface color show behind the
                // page.
                setBackgroundColor(Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                // Fixing zoom at 100 leaves text size to the value passed to showMessage.
                settings.textZoom = 100
                isHorizontalScrollBarEnabled = false
                // Registered before the first load so the page can find it as SolmeDex. The lambda
                // forwards values to currentOnHeight.
                addJavascriptInterface(RenderBridge(this) { currentOnHeight(it) }, "SolmeDex")
                webViewClient = object : WebViewClient() {
                    // Returning true cancels navigation inside the view for every scheme; http,
                    // https and mailto links open in another app instead.
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean = view.openOutside(request.url)
                    // Applies the same rule for callers of the older string overload.
                    @Suppress("DEPRECATION")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                        view.openOutside(Uri.parse(url))
                    override fun shouldInterceptRequest(
                        view: WebView, request: WebResourceRequest
                    ): WebResourceResponse {
                        val url = request.url
                        return if (
                            request.method.equals("GET", true) &&
                            url.scheme == "https" && url.host.equals("solmedex.invalid", true) &&
                            url.encodedPath == "/render/message.html"
                        ) WebResourceResponse(
                            "text/html",
                            "utf-8",
                            ctx.assets.open("render/message.html")
                        ) else blocked()
                    }
                    @Suppress("DEPRECATION")
                    override fun shouldInterceptRequest(
                        view: WebView, url: String
                    ): WebResourceResponse? = null
                    // A finish event for any other URL leaves the view unrendered.
                    override fun onPageFinished(view: WebView, url: String?) {
                        if (url == RENDER_URL) view.render { expanded = true }
                    }
                    // Main-frame load errors reveal the WebView; subresource errors are ignored.
                    override fun onReceivedError(
                        view: WebView, request: WebResourceRequest, error: WebResourceError
                    ) { if (request.isForMainFrame) expanded = true }
                }
                // The load happens inside the factory, so each WebView loads the page once.
                loadUrl(RENDER_URL)
            }
        } }
        // Runs when AndroidView releases the view: the interface is removed and loading stopped
        // before destroy.
        val dispose = remember { { view: WebView ->
            view.removeJavascriptInterface("SolmeDex")
            view.stopLoading()
            view.destroy()
        } }
        // Rebuilt when text, theme, size or language changes, which makes AndroidView run it again
        // with the new values.
        val update = remember(text, dark, textScale, language) { { view: WebView ->
            val style = RenderStyle(text, dark, textScale, language)
            // Comparing with the stored style skips a repeat JavaScript call when update runs with
            // equal values.
            if (view.tag != style) {
                view.tag = style
                view.render { expanded = true }
            }
            Unit
        } }
        AndroidView(
            factory = factory,
            modifier = webSlot,
            update = update,
            onRelease = dispose
        )
    }
}

/**
 * Takes the body of the first fenced block labelled htm, html, svg or xml (case-insensitive, dot
 * also matching newlines), without the fence lines. The lazy match stops at the first closing
 * fence. For example, "```svg\n<svg/>\n```" gives "<svg/>".
 */
private fun canvasMarkup(text: String): String? {
    Regex("(?is)```(?:html?|svg|xml)\\s*\\r?\\n(.*?)\\r?\\n```")
        .find(text)?.groupValues?.get(1)?.let { return it }
    // With no fence, the trimmed text counts as markup only if it starts with < and contains >. So
    // "hi <b>" gives null.
    val trimmed = text.trim()
    return trimmed.takeIf { it.startsWith("<") && it.contains('>') }
}

@Composable
fun CanvasDialog(text: String, onDismiss: () -> Unit) {
    // Markup is searched again, and preview reset to false, only when text changes.
    val markup = remember(text) { canvasMarkup(text) }
    var preview by remember(text) { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onDismiss) { Text(tr("收起")) }
                    Text(tr("画布"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
                    TextButton(onClick = { preview = !preview }) { Text(if (preview) tr("预览") else tr("原文")) }
                }
                HorizontalDivider()
                // While preview is true, the raw text is shown as selectable text.
                if (preview) SelectionContainer {
                    Text(text, modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp))
                } else if (markup == null) {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                        RichMessage(text, appDark())
                    }
                } else {
                    // The markup is shown in an iframe with an empty sandbox, inside a
                    // WebView that has JavaScript and network loads disabled.
                    val html = remember(markup) {
                        // The whole inner document is HTML-encoded so it fits inside the
                        // double-quoted srcdoc attribute. Its Content-Security-Policy permits only
                        // inline styles and data: images and fonts.
                        val encoded = TextUtils.htmlEncode(
                            "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; " +
                            "style-src 'unsafe-inline'; img-src data:; font-src data:; " +
                            "form-action 'none'; base-uri 'none'\">" +
                            "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
                            "<style>body{overflow-wrap:break-word}img,svg{max-width:100%;height:auto}</style>" +
                            markup)
                        "<html><meta name='viewport' content='width=device-width, initial-scale=1'>" +
                            "<body style='margin:0'><iframe sandbox='' style='border:0;width:100%;height:100vh' " +
                            "srcdoc=\"" + encoded + "\"></iframe></body></html>"
                    }
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx -> WebView(ctx).apply {
                            // JavaScript is off and network loads are blocked for this second
                            // WebView.
                            settings.javaScriptEnabled = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.blockNetworkLoads = true
                            webViewClient = object : WebViewClient() {
                                // Only about: URLs may load; every other navigation is cancelled.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView,
                                    request: WebResourceRequest
                                ): Boolean = request.url.scheme != "about"
                                @Suppress("DEPRECATION")
                                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                                    return Uri.parse(url).scheme != "about"
                                }
                                // Every resource request is answered with the empty response, on
                                // top of blockNetworkLoads.
                                override fun shouldInterceptRequest(
                                    view: WebView,
                                    request: WebResourceRequest
                                ) = blocked()
                                @Suppress("DEPRECATION")
                                override fun shouldInterceptRequest(view: WebView, url: String) = blocked()
                            }
                            // The base URL uses the .invalid domain, which is reserved and never
                            // resolves.
                            loadDataWithBaseURL(
                                "https://canvas.invalid/", html, "text/html", "UTF-8", null
                            )
                        } },
                        onRelease = { it.destroy() })
                }
            }
        }
    }
}
