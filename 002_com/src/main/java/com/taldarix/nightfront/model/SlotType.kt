/*
 * Schedule subtracts RESERVED slots, and any SLEW directly before them, from net time.
 */
package com.taldarix.nightfront.model

enum class SlotType {
    IMAGING, SLEW, MERIDIAN_FLIP, DITHER, AUTOFOCUS, RESERVED, RECENTER;

}
