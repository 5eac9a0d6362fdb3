/*
 * Lists run outcomes, each carrying a verb phrase used to describe it in text.
 */
package com.taldarix.nightfront.events

enum class RunStatus(val verb: String) {
    SUCCEEDED("finished"),
    PARTIAL("finished with errors"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    NEEDS_INPUT("needs your input"),
    NOT_STARTED("could not start"),
}
