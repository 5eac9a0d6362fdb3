package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.ChangeDetector.Changed
import java.nio.file.Path

object ReviewSummaries {
    /**
     * The changes are the first frame's; every frame in a group has the same change descriptions,
     * so any of them would describe it.
     */
    data class Group(val label: String, val count: Int, val changes: List<MasterSlotChange>)
    data class Section(val header: String?, val bullets: List<String>)
    data class ProjectGroups(val project: String, val groups: List<Group>) {
        /** Total number of lights across all groups of the project. */
        val lightCount: Int get() = groups.sumOf { it.count }
    }
    data class Confirmation(val lead: String, val sections: List<Section>)

    /** Frames with the same label and the same change descriptions form one group; groups are ordered
     * by label, then by their change descriptions. */
    fun groupFrames(frames: Collection<Changed>, labelOf: (Path) -> String?): List<Group> =
        frames.groupBy { frame ->
            (labelOf(frame.light) ?: "lights") to frame.changes.map { it.describeChange() }
        }.entries
            .sortedWith(compareBy({ it.key.first }, { it.key.second.joinToString() }))
            .map { (key, frames) -> Group(key.first, frames.size, frames.first().changes) }

    /** One line: the label, the light count and the group's changes. */
    fun describeGroup(group: Group): String =
        "${group.label}: ${group.count} light${if (group.count == 1) "" else "s"} — " +
            group.changes.joinToString("; ") { it.describeChange() }

    /** The same group phrased as a calibration change, naming the other master when all changes share
     * one kind and listing each slot change. */
    fun describeCalibration(group: Group): String {
        // With a single distinct kind the text names that kind; mixed kinds fall back to "other
        // masters".
        val kinds = group.changes.map { it.kind.label }.distinct()
        val otherMaster = if (kinds.size == 1) "another ${kinds[0]}" else "other masters"
        val lights = group.count
        return "Calibrate: $lights ${group.label} light${if (lights == 1) " was" else "s were"} " +
            "calibrated with $otherMaster (${group.changes.joinToString("; ") { "${it.was.displayName()} → ${it.now.displayName()}" }})"
    }

    /** The confirmation text: a lead line and a bulleted section per project with groups; sections get a
     * header only when several projects are involved. */
    fun buildConfirmation(projects: List<ProjectGroups>): Confirmation {
        // Projects without groups are dropped before counting, so they add no lights and no
        // section, and they don't count toward the several-projects header rule.
        val active = projects.filter { it.groups.isNotEmpty() }
        val total = active.sumOf { it.lightCount }
        // With no active projects this still reads "0 calibrated lights were…", and the sections
        // list is empty.
        val lead = "$total calibrated light${if (total == 1) " was" else "s were"} calibrated with a master their group " +
            "no longer uses${if (active.size > 1) ", in ${active.size} projects:" else ":"}"
        val sections = active.map { project ->
            Section(
                header = if (active.size > 1)
                    "${project.project}: ${lightCountText(project.lightCount, other = false)}"
                else null,
                bullets = project.groups.map { "• ${describeGroup(it)}" })
        }
        return Confirmation(lead, sections)
    }

    /** One line describing the "only the new lights" mode, or null when it does nothing. */
    fun describeNewLights(calibrated: Int, stacked: Boolean): String? = when {
        // The combined case must come first, or the calibrated-only branch would take it.
        calibrated > 0 && stacked ->
            "Only the new lights: calibrates the ${lightCountText(calibrated, other = true)}, leaves these as they are, then stacks."
        calibrated > 0 -> "Only the new lights: calibrates the ${lightCountText(calibrated, other = true)} and leaves these as they are."
        stacked -> "Only the new lights: leaves these as they are, then stacks."
        else -> null
    }

    /**
     * For example, (1, true) gives "1 other light" and (3, false) gives "3 lights".
     */
    private fun lightCountText(count: Int, other: Boolean) =
        "$count ${if (other) "other " else ""}light${if (count == 1) "" else "s"}"
}
