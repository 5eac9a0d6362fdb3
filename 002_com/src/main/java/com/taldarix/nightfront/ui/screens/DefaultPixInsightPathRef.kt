package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.settings.defaultPixInsightPath

private object DefaultPixInsightPathRef : () -> String {
    override fun invoke(): String = defaultPath()

    /**
     * Calls defaultPixInsightExePath on each call; the path is not cached.
     */
    fun defaultPath() = defaultPixInsightPath()
}
