/*
 * Returns a fixed descriptive string for each navigation section, and computes nothing.
 */
package com.taldarix.nightfront.ui

// One line per top-level section, saying what the section holds.
object SectionHints {

    /**
     * With no else branch, a new NavSection2 value will not compile until it gets a line here.
     */
    fun sectionDescription(section: NavSection2): String = when (section) {
        NavSection2.Site -> "Where you observe from"
        NavSection2.ImagingSystem -> "Your telescope, camera and filters"
        NavSection2.Targets -> "What you want to image"
        NavSection2.Schedule -> "When to image them"
        NavSection2.Analysis -> "How your nights went"
        NavSection2.Processing -> "Your images, from subs to stacks"
    }
}
