package com.taldarix.nightfront.ninalog

/**
 * A categorical seeing value: its display [label] and the native preset level.
 */
data class SeeingCategory(val label: String, val nativeLevel: Int)
