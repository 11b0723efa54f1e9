/*
 * Bundles media callbacks with the current recording and uploading flags into one value.
 */
package com.solmedex.app

class MediaActions(val pickImage: () -> Unit, val takePhoto: () -> Unit, val pickFile: () -> Unit, val toggleRecording: () -> Unit, val speaking: (String) -> Unit, val save: (String, String) -> Unit, val share: (String) -> Unit, val recording: Boolean, val uploading: Boolean = false)
