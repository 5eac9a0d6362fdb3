package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.app.TargetConfig

/** A request to bring one target into view on the Targets screen. */
sealed interface TargetFocus {
    data class ById(val id: String) : TargetFocus
}

/** Adds and removes targets of a tab's config. */
object TargetEdits {
    /** Adds [target], unless a target with its id already stands in the config. */
    fun add(tab: ScreenState, target: TargetConfig) = tab.model.edit { config ->
        if (target.targetId != null && config.targets.any { it.targetId == target.targetId }) config
        else config.copy(targets = config.targets + target)
    }

    fun remove(tab: ScreenState, target: TargetConfig) = tab.model.edit { config ->
        config.copy(targets = config.targets - target)
    }
}
