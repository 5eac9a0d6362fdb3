/*
 * Five slot kinds; ScheduleSlot.isImaging checks for IMAGING and isZeroLengthSlew checks for SLEW.
 */
package com.taldarix.nightfront.model

enum class SlotType { IMAGING, SLEW, MERIDIAN_FLIP, DITHER, AUTOFOCUS }
