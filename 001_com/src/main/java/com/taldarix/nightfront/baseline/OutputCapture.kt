package com.taldarix.nightfront.baseline

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import kotlin.text.Charsets

/**
 * Captures process-level stdout/stderr over a [block]: the streams are swapped, the captures handed
 * back as strings, and the real streams restored in a finally — including when the block throws.
 */
fun <T> capture(block: () -> T): SolveResult<T> {
    val origOut = System.out
    val origErr = System.err
    val recOut = ByteArrayOutputStream()
    val recErr = ByteArrayOutputStream()
    // Autoflush and UTF-8 here match the UTF-8 decoding of the buffers at return.
    val capOut = PrintStream(recOut, true, Charsets.UTF_8)
    val capErr = PrintStream(recErr, true, Charsets.UTF_8)
    // The swap is process-wide, so output from solver worker threads is captured too, as well as
    // output from any other thread writing during the block.
    System.setOut(capOut)
    System.setErr(capErr)
    var value: T? = null
    var error: Throwable? = null
    try {
        value = block()
    } catch (t: Throwable) {
        // Any Throwable is returned in the result rather than propagated, so callers must check
        // error.
        error = t
    } finally {
        // Flushing before restoring keeps late buffered output in the captures.
        capOut.flush(); capErr.flush()
        System.setOut(origOut)
        System.setErr(origErr)
    }
    return SolveResult(value, recOut.toString(Charsets.UTF_8), recErr.toString(Charsets.UTF_8), error)
}
