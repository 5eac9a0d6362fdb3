/*
 * Holds one stacking run's per-group results and whether it was cancelled.
 */
package com.taldarix.nightfront.processing

data class StackExecution(
    val groups: List<StackGroupExecution>,
    val cancelled: Boolean,
)
