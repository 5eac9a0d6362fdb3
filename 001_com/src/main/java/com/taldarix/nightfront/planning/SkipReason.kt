/*
 * Values for TargetPlan's nullable skipReason field.
 */
package com.taldarix.nightfront.planning

enum class SkipReason {
    NO_CANDIDATES, NOTHING_UP, MOON_BLOCKED,
    TOO_SHORT_TO_START, TOO_LITTLE_TIME,
}
