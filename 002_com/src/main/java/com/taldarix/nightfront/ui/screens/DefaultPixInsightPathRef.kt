package com.taldarix.nightfront.ui.screens

private object DefaultPixInsightPathRef : () -> String {
    override fun invoke(): String = defaultPath()

    /**
     * Calls defaultPixInsightExePath on each call; the path is not cached.
     */
    fun defaultPath() = defaultPixInsightExePath()
}
