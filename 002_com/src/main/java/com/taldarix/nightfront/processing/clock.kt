package com.taldarix.nightfront.processing

/**
 * Unlike the other sinks, this sends each line to report rather than to line.
 */
private class clock(private val receiver: StackRunner.Listener) : (String) -> Unit {
    override fun invoke(line: String) = receiver.report(line)
}
