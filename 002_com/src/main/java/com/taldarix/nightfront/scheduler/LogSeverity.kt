package com.taldarix.nightfront.scheduler

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

/**
 * Lowers Kermit's minimum log severity to Warn.
 */
internal object LogSeverity {

    /** Sets the minimum severity and returns a description of the call made. */
    fun setWarnSeverity(): String {
        // This changes Kermit's global setting, so it affects every Kermit logger in the process.
        Logger.setMinSeverity(Severity.Warn)
        return "co.touchlab.kermit.Logger.setMinSeverity(Severity.Warn)"
    }
}
