/*
 * Captures a callback with its text so a call with no arguments delivers it.
 */
package com.taldarix.nightfront.ui.screens

private class TargetCallbackDispatcher(
    private val callback: (String) -> Unit,
    private val text: String,
) {
    operator fun invoke() { callback(text) }
}
