/*
 * Criteria a TieWin names in decidedBy as the one that settled it.
 */
package com.taldarix.nightfront.planning

enum class TieBreak { GAP, PRIORITY, INTEGRATION, NAME }
