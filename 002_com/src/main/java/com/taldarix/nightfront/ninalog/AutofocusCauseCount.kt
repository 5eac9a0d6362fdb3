package com.taldarix.nightfront.ninalog

/** How many runs one cause accounts for, and their minutes. */
data class AutofocusCauseCount(val cause: AutofocusTrigger, val runs: Int, val minutes: Double)
