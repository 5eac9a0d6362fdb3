package com.taldarix.nightfront.ninalog

/** Where a night's site came from. */
enum class NightSource {
    /** The night's own plan stamp. */
    PLAN_STAMP,
    /** Derived from the night logs. */
    NIGHT_LOG,
    /** The home site. */
    HOME,
}
