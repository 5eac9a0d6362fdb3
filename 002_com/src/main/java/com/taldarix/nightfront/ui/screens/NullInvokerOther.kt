package com.taldarix.nightfront.ui.screens

object NullInvokerOther : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever is passed.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
