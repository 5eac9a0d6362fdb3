package com.taldarix.nightfront.planning

/** How a tie with [tiedWith] was decided. */
data class TieWin(val tiedWith: Int, val decidedBy: TieBreaker)
