/*
 * Pairs a remembered window frame, possibly absent, with its maximized flag.
 */
package com.taldarix.nightfront.app

internal data class WindowRecord(
    val bounds: WindowBounds?,
    val maximized: Boolean,
)
