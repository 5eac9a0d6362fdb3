/*
 * Pairs the integer of the tied entry with the TieBreak that decided it.
 */
package com.taldarix.nightfront.planning

data class TieWin(val tiedWith: Int, val decidedBy: TieBreak)
