package com.taldarix.nightfront.events

/** A step that is not offered as a notification choice, and why. */
data class ExcludedStep(val name: String, val reason: String)
