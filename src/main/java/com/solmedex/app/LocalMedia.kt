/*
 * Pairs a local file with its display name and MIME type.
 */
package com.solmedex.app

import java.io.File

internal data class LocalMedia(val file: File, val name: String, val mime: String)
