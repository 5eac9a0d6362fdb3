package com.taldarix.nightfront.ui.components

/** Click action that passes [index] to [onSelect]. */
internal class ItemSelectAction(private val onSelect: (Int) -> Unit, private val index: Int) :
    () -> Unit {

    /**
     * The index is fixed at construction, so each item reports its own position.
     */
    override fun invoke() {
        onSelect(index)
    }
}
