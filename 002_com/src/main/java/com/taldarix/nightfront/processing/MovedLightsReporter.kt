package com.taldarix.nightfront.processing

class MovedLightsReporter {
    private val lastCounts = HashMap<String, Int>()

    // Only rigs whose moved count differs from the previously reported one produce a message.
    @Synchronized
    fun describeChanges(results: List<MovedLightsCount>): List<String> =
        buildList {
            for (result in results) {
                // The count is stored even when no message results, so the next report compares
                // against it.
                val previous = lastCounts.put(result.rigKey, result.movedCount)

                // A rig's first appearance always counts as a change.
                if (previous == null || previous != result.movedCount) {
                    movedWarning(result.rigName, result.movedCount)
                        ?.let { add(it) }
                }
            }
        }
}
