/*
 * Forwards each message to the listener's line method unchanged.
 */
package com.taldarix.nightfront.processing

private class profileName(private val receiver: StackRunner.Listener) : (String) -> Unit {
    override fun invoke(message: String) = receiver.line(message)
}
