package com.taldarix.nightfront.scheduling

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

/**
 * One-time logging setup: lowers Kermit's minimum severity to warnings and returns
 * the call made, as text.
 */
object LogConfig {
    fun setWarnSeverity(): String {
        // Sets the minimum for every Kermit logger, so messages below Warn are dropped from then
        // on.
        Logger.setMinSeverity(Severity.Warn)
        return "co.touchlab.kermit.Logger.setMinSeverity(Severity.Warn)"
    }
}
