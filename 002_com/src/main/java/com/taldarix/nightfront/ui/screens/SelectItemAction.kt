package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.TargetActions

internal class SelectItemAction(private val screenState: ScreenState, private val key: String) : () -> Unit {
    override fun invoke() = selectItem()

    fun selectItem() {
        // The key is fixed at construction, so each call selects the same target.
        TargetActions.selectTarget(screenState, key)
    }
}
