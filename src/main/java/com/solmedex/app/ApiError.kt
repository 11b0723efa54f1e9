/*
 * IOException that also carries the HTTP status of a failed request.
 */
package com.solmedex.app

import java.io.IOException

internal class ApiError(val status: Int, message: String) : IOException(message)
