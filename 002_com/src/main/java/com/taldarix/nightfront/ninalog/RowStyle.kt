/*
 * Five row display styles, plain values with no behaviour.
 */
package com.taldarix.nightfront.ninalog

enum class RowStyle {
    NORMAL,
    GREYED,
    EMPHASIS,
    SUBTOTAL,
    TOTAL
}
