/*
 * Holds two integer counts, targets and filters, as one immutable value with value equality.
 */
package com.taldarix.nightfront.ui

data class MoonProfileBound(
    val targets: Int,
    val filters: Int,
)
