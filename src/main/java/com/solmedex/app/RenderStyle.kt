/*
 * Groups the text, dark flag, size and language into one value-compared record.
 */
package com.solmedex.app

internal data class RenderStyle(val text: String, val dark: Boolean, val size: Int, val lang: String)
