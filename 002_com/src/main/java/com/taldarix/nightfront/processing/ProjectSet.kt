package com.taldarix.nightfront.processing

/** The per project split of one rig's frames. */
internal class ProjectSet(
    /** The projects to plan. */
    val projects: List<ProjectFolder>,
    /** Rig frames no project claims. */
    val leftovers: List<LeftoverFolder>,
)
