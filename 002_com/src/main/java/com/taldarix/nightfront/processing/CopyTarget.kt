package com.taldarix.nightfront.processing

/**
 * What a copy means for the panel it targets.
 */
sealed interface CopyTarget {
    /** The copy is honored with the given panel. */
    data class Honored(val panel: String) : CopyTarget

    /** A copy from one panel into another panel. */
    data object PanelIntoPanel : CopyTarget

    /** The copy target is not a known panel. */
    data object IntoUnknown : CopyTarget

    /** Another stored name shares the target's normalized form, so no single target is known. */
    data object Ambiguous : CopyTarget

    /** The stored [name] the copy goes into. */
    data class ExactMatch(val name: String) : CopyTarget
}
