package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.TargetConfig

/** A request to bring one target into view on the Targets screen. */
sealed interface TargetFocus {
    data class ById(val id: String) : TargetFocus
}

/** Adds and removes targets of a tab's config. */
object TargetEdits {
    /** Adds [target], unless a target with its id already stands in the config. */
    fun add(tab: AppState, target: TargetConfig) = tab.app.edit { config ->
        if (target.targetId != null && config.targets.any { it.targetId == target.targetId }) config
        else config.copy(targets = config.targets + target)
    }

    fun remove(tab: AppState, target: TargetConfig) = tab.app.edit { config ->
        config.copy(targets = config.targets - target)
    }
}
