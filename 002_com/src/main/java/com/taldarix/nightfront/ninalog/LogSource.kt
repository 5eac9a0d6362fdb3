package com.taldarix.nightfront.ninalog

/** Which log a guiding episode was read from: NINA's own log or PHD2's. */
enum class LogSource { NINA_LOG, PHD2_LOG }
