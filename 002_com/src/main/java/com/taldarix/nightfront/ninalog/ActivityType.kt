package com.taldarix.nightfront.ninalog

/**
 * What an instrument was doing.
 */
enum class ActivityType { LIGHT, INTERRUPTED_LIGHT, CENTERING, SLEW, AUTOFOCUS, DITHER, FLIP, UNSAFE, WAITING, OTHER, UNATTRIBUTED }
