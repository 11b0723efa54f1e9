/*
 * Wraps a RequestBody and passes through its type, length and writing, but reports one-shot, so
 * OkHttp will not retransmit it.
 */
package com.solmedex.app

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class SingleExchangeBody(
    private val data: RequestBody,
) : RequestBody() {
    override fun contentType(): MediaType? = data.contentType()

    override fun contentLength(): Long = data.contentLength()

    override fun writeTo(sink: BufferedSink) {
        data.writeTo(sink)
    }

    override fun isOneShot(): Boolean = true
}
