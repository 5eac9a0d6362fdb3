package com.taldarix.nightfront.planning

/**
 * Declaration order fixes each constant's ordinal and natural sort order.
 */
enum class CoverageState {
    COVERING,
    CANDIDATE,
    DISABLED_ACTIVE
}
