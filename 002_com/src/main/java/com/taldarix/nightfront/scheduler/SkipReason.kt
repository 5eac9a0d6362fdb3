/*
 * Enumerates seven skip reasons, including NONE and a combined ALTITUDE_AND_MOON value.
 */
package com.taldarix.nightfront.scheduler

enum class SkipReason {
    NONE, ALTITUDE, MOON, ALTITUDE_AND_MOON, NO_DEMAND, OUTSIDE_WINDOW,
    SWITCHED_OFF,
}
