package com.taldarix.nightfront.ui

/**
 * Where a stay window sits relative to "now".
 */
internal enum class StayState { ACTIVE, PLANNED, COMPLETED }
