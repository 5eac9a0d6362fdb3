/*
 * Describes one hour mark: its hour number and whether it is major or labeled.
 */
package com.taldarix.nightfront.ui.components

data class HourMark(
    val t: Long,
    val hour: Int,
    val major: Boolean,
    val labeled: Boolean,
)
