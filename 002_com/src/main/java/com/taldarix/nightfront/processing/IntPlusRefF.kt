/*
 * invoke and plus6 both return first + second; overflow wraps, so Int.MAX_VALUE + 1 gives
 * Int.MIN_VALUE.
 */
package com.taldarix.nightfront.processing

object IntPlusRefF : (Int, Int) -> Int {
    public override fun invoke(first: Int, second: Int): Int {
        return first + second
    }

    public fun plus6(first: Int, second: Int): Int {
        return first + second
    }
}
