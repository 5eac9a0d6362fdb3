package com.taldarix.nightfront.ninalog

/** Why the night cannot be run. */
enum class NightHazard { TWILIGHT, UNSAFE, CLOUD }
