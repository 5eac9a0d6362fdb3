/*
 * Two process-wide nullable callback slots, volatile so writes show across threads.
 */
package com.taldarix.nightfront.ui.sky

internal object TimingHooks {
    @Volatile var statsCallback: ((String, Long) -> Unit)? = null

    @Volatile var frameCallback: ((Long) -> Unit)? = null
}
