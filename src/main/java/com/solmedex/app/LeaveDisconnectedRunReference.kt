/*
 * Lets ChatState.leaveDisconnectedRun be passed around as a no-argument function.
 */
package com.solmedex.app

internal class LeaveDisconnectedRunReference(
    private val receiver: ChatState,
) : Function0<Unit> {
    override fun invoke() {
        receiver.leaveDisconnectedRun()
    }
}
