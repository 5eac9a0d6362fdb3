package com.taldarix.nightfront.planning

/**
 * State of a grid point: [ALTITUDE], [MOON] or [MIXED] when targets are
 * covering, [NOTHING_ACTIVE] or [SWITCHED_OFF] when none is.
 */
enum class Visibility { ALTITUDE, MOON, MIXED, NOTHING_ACTIVE, SWITCHED_OFF }
