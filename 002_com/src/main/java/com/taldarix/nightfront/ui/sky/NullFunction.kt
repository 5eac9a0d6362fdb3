package com.taldarix.nightfront.ui.sky

/** Maps any item to `null`. */
object NullFunction : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so this fits wherever a nullable result is expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
