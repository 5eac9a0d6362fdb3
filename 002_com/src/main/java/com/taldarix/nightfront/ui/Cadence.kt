/*
 * Names the two cadences that group schedule steps, each with its display text.
 */
package com.taldarix.nightfront.ui

enum class Cadence(val label: String) {
    Seasonal("Seasonal"),
    Nightly("Nightly")
}
