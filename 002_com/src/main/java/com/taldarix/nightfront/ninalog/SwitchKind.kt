/*
 * Switch line kinds; CONDITIONS lines become a note, not rows.
 */
package com.taldarix.nightfront.ninalog

enum class SwitchKind {
    PERIODIC, FILTER_CHANGE, AFTER_SLEW, CONDITIONS
}
