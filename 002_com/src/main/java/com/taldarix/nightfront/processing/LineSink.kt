/*
 * Forwards each text line to the listener's line method unchanged.
 */
package com.taldarix.nightfront.processing

private class LineSink(private val receiver: StackRunner.Listener) : (String) -> Unit {
    override fun invoke(it: String) = receiver.line(it)
}
