/*
 * invoke and plus8 both return first + second; overflow wraps, so Int.MAX_VALUE + 1 gives
 * Int.MIN_VALUE.
 */
package com.taldarix.nightfront.processing

object IntPlusRefH : (Int, Int) -> Int {
    public override fun invoke(first: Int, second: Int): Int {
        return first + second
    }

    public fun plus8(first: Int, second: Int): Int {
        return first + second
    }
}
