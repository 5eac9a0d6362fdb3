/*
 * One rig's moved count: rigKey keys change tracking, rigName labels messages.
 */
package com.taldarix.nightfront.processing

data class MovedLightsCount(
    val rigKey: String,
    val rigName: String,
    val movedCount: Int,
)
