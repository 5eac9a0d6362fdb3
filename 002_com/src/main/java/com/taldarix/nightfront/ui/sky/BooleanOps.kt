package com.taldarix.nightfront.ui.sky

/**
 * Whether both conditions hold.
 */
object BooleanOps {
    /**
     * Both arguments are evaluated before the call, so nothing short-circuits.
     */
    fun and(first: Boolean, second: Boolean): Boolean = first && second
}
