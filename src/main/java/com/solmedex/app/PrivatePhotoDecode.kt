/*
 * Decodes the whole byte array as an image, returning null when undecodable.
 */
package com.solmedex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

suspend fun privateDecode(data: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(data, 0, data.size)
