package com.taldarix.nightfront.processing

/**
 * The observed raw panel interaction for one interaction. Pure value type.
 */
sealed interface PanelInteraction {

    /**
     * The interaction honored a declared relation; [panel] is the panel name that relation
     * declares.
     */
    data class Honored(val panel: String) : PanelInteraction

    /** Panels interacted, but no declared relation was honored. */
    data object PanelIntoPanel : PanelInteraction

    /** The interaction went into an unknown target. */
    data object IntoUnknown : PanelInteraction
}
