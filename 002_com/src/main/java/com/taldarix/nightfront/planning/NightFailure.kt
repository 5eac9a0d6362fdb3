package com.taldarix.nightfront.planning

/** Why no target made a recommended night. */
enum class NightFailure { NO_CANDIDATES, NOTHING_UP, MOON_BLOCKED, TOO_SHORT_TO_START, TOO_LITTLE_TIME }
