package com.taldarix.nightfront.ui.screens

object DiscardInvoker : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever is passed.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
