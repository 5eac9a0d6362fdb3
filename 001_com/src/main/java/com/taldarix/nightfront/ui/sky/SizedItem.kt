package com.taldarix.nightfront.ui.sky

/**
 * One thing that keeps an amount on disk.
 */
sealed interface SizedItem {
    /**
     * Sealed, so every implementation lives in this package and module.
     */
    val bytes: Long
}
