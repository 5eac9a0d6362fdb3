/*
 * Turns null, zero or negative values into 1, e.g. -3 becomes 1.
 */
package com.taldarix.nightfront.app

public object PositiveGuard {
    public fun positiveOrOne(value: Int?): Int = value?.takeIf { it >= 1 } ?: 1
}
