package com.taldarix.nightfront.gpu

/**
 * Access to an accelerated layer for switching its graphics API: the layer is
 * detached, then re-attached with the new API selected.
 */
interface LayerHost {
    /** The currently selected graphics API, if the layer can report one. */
    val renderApiName: String?

    /**
     * Removes the layer from its parent and remembers where it sat and
     * whether it held the focus.
     */
    fun detach()

    /** Selects [name] and re-attaches the layer at its former position. */
    fun setRenderApi(name: String)
}
