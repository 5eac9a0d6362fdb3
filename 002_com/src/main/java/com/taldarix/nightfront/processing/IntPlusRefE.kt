/*
 * invoke and plus5 both return first + second; overflow wraps, so Int.MAX_VALUE + 1 gives
 * Int.MIN_VALUE.
 */
package com.taldarix.nightfront.processing

object IntPlusRefE : (Int, Int) -> Int {
    public override fun invoke(first: Int, second: Int): Int {
        return first + second
    }

    public fun plus5(first: Int, second: Int): Int {
        return first + second
    }
}
