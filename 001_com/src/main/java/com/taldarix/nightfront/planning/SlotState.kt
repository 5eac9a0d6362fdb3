/*
 * States SlotGrid gives uncovered slots, checked as NOTHING_ACTIVE, ALTITUDE, then MIXED or MOON.
 */
package com.taldarix.nightfront.planning

enum class SlotState { ALTITUDE, MOON, MIXED, NOTHING_ACTIVE }
