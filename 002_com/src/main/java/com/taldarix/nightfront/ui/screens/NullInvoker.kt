package com.taldarix.nightfront.ui.screens

/**
 * Ignores its argument and always returns null, whatever is passed.
 */
object NullInvoker : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
