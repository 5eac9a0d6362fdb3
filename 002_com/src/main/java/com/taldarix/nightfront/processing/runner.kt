/*
 * Forwards each text line to the listener's line method unchanged.
 */
package com.taldarix.nightfront.processing

private class runner(private val receiver: StackRunner.Listener) : (String) -> Unit {
    override fun invoke(line: String) = receiver.line(line)
}
