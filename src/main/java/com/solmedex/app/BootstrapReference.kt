/*
 * Lets ChatState.bootstrap be passed around as a no-argument function.
 */
package com.solmedex.app

internal class BootstrapReference(
    private val receiver: ChatState,
) : Function0<Unit> {
    override fun invoke() {
        receiver.bootstrap()
    }
}
