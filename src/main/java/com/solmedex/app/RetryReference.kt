/*
 * Lets ChatState.retry be passed around as a no-argument function.
 */
package com.solmedex.app

internal class RetryReference(
    private val receiver: ChatState,
) : Function0<Unit> {
    override fun invoke() {
        receiver.retry()
    }
}
