/*
 * Gives page script in a WebView two calls: one turns a reported content height into a pixel
 * height for the resize callback, and the other copies text to the clipboard.
 */
package com.solmedex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

internal class RenderBridge(val view: WebView, val resize: (Int) -> Unit) {
  @JavascriptInterface fun height(cssHeight: Double, viewport: Double) {
    if (!cssHeight.isFinite() || !viewport.isFinite() || cssHeight <= 0 || viewport <= 0) return
    // JavaScript interface calls arrive off the main thread, so the view work is posted to it.
    view.post {
      if (view.width <= 0) return@post
      // Scales the CSS height by view width over viewport width and rounds up. For example, 500 at
      // viewport 400 on a 1080-wide view gives 1350.
      val pixels = Math.ceil(cssHeight * view.width / viewport).toInt().coerceAtLeast(1)
      resize(pixels)
    }
  }
  @JavascriptInterface fun copy(value: String) {
    view.post {
      val manager = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      manager.setPrimaryClip(ClipData.newPlainText("solmeDex", value))
    }
  }
}
