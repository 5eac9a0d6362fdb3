package com.taldarix.nightfront.ui

/**
 * One reading of a wall-clock time on a night: its epoch second, and whether the clocks going back
 * make that wall time occur twice ([ambiguous]) or going forward skip it ([skipped]).
 */
data class OffsetCandidate(val epochSec: Long, val ambiguous: Boolean, val skipped: Boolean)
