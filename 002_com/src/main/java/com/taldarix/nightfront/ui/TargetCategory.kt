package com.taldarix.nightfront.ui

/** Which target list the plan sources from. */
enum class TargetCategory(val label: String) {
    /**
     * Labels are display text and need not match the constant names.
     */
    Catalogs("DSOs"),
    Transits("Transits"),
    SmallBodies("Comets & asteroids"),
}
