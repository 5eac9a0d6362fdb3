package com.taldarix.nightfront.processing

/** Sends each line to the stack runner's listener. */
private class clock(private val receiver: StackRunner.Listener) : (String) -> Unit {
    override fun invoke(line: String) = receiver.line(line)
}
