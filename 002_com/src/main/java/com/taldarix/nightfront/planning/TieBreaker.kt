package com.taldarix.nightfront.planning

/** The criterion that ended a tie. */
enum class TieBreaker { GAP, PRIORITY, INTEGRATION, NAME }
