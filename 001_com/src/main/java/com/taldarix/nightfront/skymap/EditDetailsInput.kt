/*
 * Groups seven text fields of an edit input; only systemId may be null.
 */
package com.taldarix.nightfront.skymap

data class EditDetailsInput(
    val title: String,
    val rig: String,
    val systemId: String?,
    val objectText: String,
    val capturedFromText: String,
    val capturedToText: String,
    val notes: String,
)
