package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.app.FilterConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.app.randomId
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.formatPanelLabel
import com.taldarix.nightfront.ui.ExposurePlan
import com.taldarix.nightfront.ui.FilterCarryOver

/** A request to bring one target into view on the Targets screen. */
sealed interface TargetFocus {
    data class ById(val id: String) : TargetFocus
}

/** Adds and removes targets of a tab's config, and the panels of its mosaics. */
object TargetEdits {
    /** Adds [target], unless a target with its id already stands in the config. */
    fun add(tab: ScreenState, target: TargetConfig) = tab.model.edit { config ->
        if (target.targetId != null && config.targets.any { it.targetId == target.targetId }) config
        else config.copy(targets = config.targets + target)
    }

    /** Removes [target] together with its reservations. */
    fun remove(tab: ScreenState, target: TargetConfig) = tab.model.edit { config ->
        config.copy(targets = config.targets - target, reservations = config.reservations?.filterNot { target.targetId != null && it.targetId == target.targetId })
    }

    /**
     * Adds a panel to the mosaic [mosaicId]: a copy of its last panel under the next free
     * "<mosaic> Panel N" label, with an id of its own and nothing accepted yet.
     */
    fun addPanel(config: ConfigTargets, mosaicId: String) = config.edit { c ->
        val panels = c.targets.filter { it.mosaicId == mosaicId }
        val last = panels.lastOrNull() ?: return@edit c
        val label = generateSequence(panels.size + 1) { it + 1 }
            .map { formatPanelLabel(last.mosaicName ?: last.name.orEmpty(), it) }
            .first { label -> panels.none { it.panelLabel == label } }
        val panel = last.copy(
            panelLabel = label, targetId = randomId(), completedAtUtc = null, reviewedAtUtc = null,
            filters = last.filters.map { it.copy(accepted = 0, acceptedSeconds = null) },
        )
        c.copy(targets = c.targets + panel)
    }

    /** Names every panel's mosaic [mosaicId] [name]. */
    fun renameMosaic(config: ConfigTargets, mosaicId: String, name: String) = config.edit { c ->
        c.copy(targets = c.targets.map { if (it.mosaicId == mosaicId) it.copy(mosaicName = name) else it })
    }

    /**
     * Each other panel of [panel]'s mosaic with [panel]'s filter plan, and what that replacement
     * drops or moves: a row keeps the accepted frames of the row it matches, as FilterCarryOver
     * carries them into a new plan.
     */
    internal fun planCopies(targets: List<TargetConfig>, panel: TargetConfig) =
        targets.filter { it !== panel && it.mosaicId != null && it.mosaicId == panel.mosaicId }.map { other ->
            val entries = panel.filters.map(::exposurePlan)
            val carry = FilterCarryOver.planCarry(other.filters.map(::exposurePlan), entries, CameraControls.DEFAULT)
            Triple(other, panel.filters.zip(entries) { f, e -> f.copy(accepted = e.acceptedFrames, acceptedSeconds = e.acceptedSeconds) }, carry)
        }

    /** Copies [panel]'s exposure plan to every other panel of its mosaic (see [planCopies]). */
    fun copyPlanToAllPanels(config: ConfigTargets, panel: TargetConfig) {
        val copies = planCopies(config.targets, panel).associate { it.first to it.second }
        config.edit { c -> c.copy(targets = c.targets.map { t -> copies[t]?.let { t.copy(filters = it) } ?: t }) }
    }

    private fun exposurePlan(f: FilterConfig) = ExposurePlan(
        filter = f.type, accepted = f.accepted, exposureSeconds = f.exposureSeconds, gain = f.gain,
        offset = f.offset, acceptedSeconds = f.acceptedSeconds, readoutMode = f.readoutMode,
    )
}
