package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.FolderScans.ResolvedTarget

/**
 * One capture group's panels, split into [visible] and [hidden] members, with the naming and
 * folder rules of the group.
 *
 * [hasNamed] is decided first, from the raw members. Then the split is made. Naming and status
 * read [effectiveMembers] only.
 *
 * Invariant: [members] is non-empty. Groups built by [Grouper.groupPanels] always are.
 */
class PanelGroup(val key: String, val members: List<ResolvedTarget>) {

    /** True when at least one member reports a [ResolvedTarget.lightsCount]. */
    val hasNamed: Boolean = members.any { it.lightsCount != null }

    /**
     * Without [hasNamed]: the members that are not hidden. With [hasNamed]: every member, unless
     * any member is hidden, in which case none.
     */
    val visible: List<ResolvedTarget> =
        if (!hasNamed) members.filter { !it.isHidden }
        else if (members.any { it.isHidden }) emptyList()
        else members

    /**
     * Without [hasNamed]: the hidden members. With [hasNamed]: every member when [visible] is
     * empty, otherwise none.
     */
    val hidden: List<ResolvedTarget> =
        if (!hasNamed) members.filter { it.isHidden }
        else if (visible.isEmpty()) members
        else emptyList()

    /** True when [visible] is empty. */
    fun hasNoVisible(): Boolean = visible.isEmpty()

    /** The panels naming and status are read from: [visible], or [members] when nothing is visible. */
    fun effectiveMembers(): List<ResolvedTarget> =
        if (visible.isEmpty()) members else visible

    /** The group's display name: [Grouper.nameOf] over [effectiveMembers]. */
    fun name(): String = nameOf(effectiveMembers())

    /** First non-null project id of [effectiveMembers], or null when none has one. */
    fun firstNonNullName(): String? = effectiveMembers().firstNotNullOfOrNull { it.projectId }

    /** Folder state parsed from the status name of the first [effectiveMembers] panel. */
    fun status(): FolderState = SessionFolders.parseFolderState(effectiveMembers().first().statusName)

    /**
     * The group's folder name. When any of [effectiveMembers] reports lights, their non-blank
     * names must all agree: no name or several different names refuse. Otherwise the first
     * member's fallback name is used. The chosen name is then checked by
     * [FolderNameValidator.validate].
     */
    fun resolveFolder(layout: InboxRouting.RigLayout): FolderNameValidator.FolderNameResult {
        // With nothing visible this is every member, so a group whose panels are all hidden is
        // still named and validated from all of them.
        val members = effectiveMembers()
        return if (members.any { it.lightsCount != null }) {
            // Blank names are dropped before distinct, so one named panel beside blank ones still
            // gives one name. The comparison is case-exact: "M31" and "m31" count as two names and
            // refuse.
            val names = members.mapNotNull { it.name?.takeIf(String::isNotBlank) }.distinct()
            when (names.size) {
                // Returns from resolveFolder directly, so a refusal here never reaches
                // FolderNameValidator.validate.
                0 -> return FolderNameValidator.FolderNameResult.Refused(
                    "mosaic ${name()} has no name to give its folder — name the mosaic",
                )
                1 -> names.single()
                else -> return FolderNameValidator.FolderNameResult.Refused(
                    "the panels of one mosaic disagree on its name " +
                        "(${names.joinToString(", ")}) — rename the mosaic",
                )
            }
        } else {
            // first() cannot throw while the non-empty invariant on members holds. The fallback
            // name still goes through validate.
            members.first().fallbackName
        }.let { FolderNameValidator.validate(it, layout) }
    }

    /**
     * A named companion lets nameOf be called unqualified inside the class and as Grouper.nameOf
     * outside it.
     */
    companion object Grouper {
        /**
         * Partition panels into groups, one per [ResolvedTarget.groupKey], in first-seen order.
         */
        fun groupPanels(panels: List<ResolvedTarget>): List<PanelGroup> =
            panels.groupBy { it.groupKey }.map { (key, members) -> PanelGroup(key, members) }

        /**
         * The first non-blank member name; else the first member's fallback name.
         */
        fun nameOf(members: List<ResolvedTarget>): String =
            members.firstNotNullOfOrNull { it.name?.takeIf(String::isNotBlank) }
                ?: members.first().fallbackName
    }
}
