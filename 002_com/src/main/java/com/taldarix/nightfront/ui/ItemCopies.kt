package com.taldarix.nightfront.ui

/** Inserts a copy of the moon profile at [index] right after it, under a unique
 *  "Copy of" name and with no filters, and returns the copy's index; an unknown index
 *  is returned unchanged. */
fun copyTarget(targets: MutableList<MoonProfileDraft>, index: Int): Int {
    // getOrNull turns a negative or too-large index into a no-op that returns the same index.
    val source = targets.getOrNull(index) ?: return index
    // The new name is checked against all existing names ignoring case, the source's name
    // included.
    val name = uniqueName("Copy of ${source.name}", targets.map { it.name }, MatchMode.IGNORE_CASE)
    // Inserting after the source shifts later items by one: copying index 2 of 5 puts the copy at
    // 3 and the old 3 at 4.
    targets.add(
        index + 1,
        MoonProfileDraft(
            name = name,
            separationDeg = source.separationDeg,
            widthDays = source.widthDays,
            relaxScale = source.relaxScale,
            minAltDeg = source.minAltDeg,
            maxAltDeg = source.maxAltDeg,
            defaultFilters = emptyList(), // the copy starts unbound
            efficiencyThresholdPct = source.efficiencyThresholdPct,
        ),
    )
    return index + 1
}

/** Copies the plan at [index]; same contract as [copyTarget]. */
fun copyPlan(targets: MutableList<PlannedTarget>, index: Int): Int {
    val source = targets.getOrNull(index) ?: return index
    val name = uniqueName("Copy of ${source.name}", targets.map { it.name }, MatchMode.IGNORE_CASE)
    // A fresh target with fresh rows, so edits to the copy's list never touch the source's list.
    val copy = PlannedTarget(name)
    source.items.forEach { row ->
        copy.items.add(
            FilterRow(
                filter = row.filter,
                planned = row.planned,
                exposureSeconds = row.exposureSeconds,
                gain = row.gain,
                offset = row.offset,
                moonProfileName = row.moonProfileName,
                ditherFrequency = row.ditherFrequency,
                readoutMode = row.readoutMode,
            ),
        )
    }
    targets.add(index + 1, copy)
    return index + 1
}
