package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.ProjectRow

/**
 * Click action that forwards the name of [row] to [onClick].
 *
 * @param onClick called with the row's name when invoked.
 */
internal class ItemClickAction(
    private val onClick: (String) -> Unit,
    private val row: ProjectRow,
) : () -> Unit {
    /**
     * Reads row.name only when the action runs, not when it is built.
     */
    fun forwardClick() = onClick(row.name)
    override fun invoke() = forwardClick()
}
