package com.taldarix.nightfront.ui

/**
 * Where a stay window sits relative to "now".
 */
enum class StayState { ACTIVE, PLANNED, COMPLETED }
