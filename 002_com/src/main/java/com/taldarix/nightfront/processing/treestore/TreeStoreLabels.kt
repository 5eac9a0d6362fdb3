package com.taldarix.nightfront.processing.treestore

/**
 * Plain-word labels for the tree store's record kinds, and the notice naming
 * the kinds a rewrite of the rig's index dropped.
 */
object TreeStoreLabels {

    /** The label for [recordName]; an unknown kind is returned as it is. */
    fun labelFor(recordName: String): String = when (recordName) {
        "rig_setting" -> "rig settings"
        "project_link" -> "folder links"
        "project_name" -> "project names"
        "project_stacking" -> "stacking settings"
        "project_object_names" -> "object-name choices"
        "project_flat_picks" -> "flat picks"
        "reviewed_lights" -> "reviewed lights"
        "stacked_lights" -> "stacked lights"
        "stacked_master" -> "stacked lights"
        "master_annotation" -> "master annotations"
        "association_override" -> "bias and dark picks"
        "master_pre_calibration" -> "pre-calibration masters"
        else -> recordName
    }

    /**
     * The notice that an older NightFront rewrote this rig's index and
     * dropped [recordNames], joined as "a, b and c" ("nothing" when empty).
     */
    fun describeRecords(recordNames: List<String>): String {
        // For example, [] gives "nothing", ["a"] gives "a", and ["a","b","c"] gives "a, b and c",
        // with no comma before "and". Entries are used as given, because labelFor is not applied
        // here.
        val list = when (recordNames.size) {
            0 -> "nothing"
            1 -> recordNames[0]
            else -> recordNames.dropLast(1).joinToString(", ") + " and " + recordNames.last()
        }
        return "An older NightFront rewrote this rig's index and dropped its $list."
    }
}
