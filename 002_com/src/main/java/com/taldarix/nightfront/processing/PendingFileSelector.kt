/*
 * Decides whether a file index may be picked. It must be in range, not a copy, solved, and have no
 * pending move.
 */
package com.taldarix.nightfront.processing

class PendingFileSelector(
    private val fileSolved: List<Boolean>,
    private val isCopy: (fileIndex: Int) -> Boolean,
    private val move: (fileIndex: Int) -> String?
) {
    /**
     * Null results are cached as well, since the check uses containsKey.
     */
    private val moveCache = HashMap<Int, String?>()

    fun getMove(fileIndex: Int): String? {
        if (!moveCache.containsKey(fileIndex)) {
            moveCache[fileIndex] = move(fileIndex)
        }
        return moveCache[fileIndex]
    }

    /**
     * Short-circuit order keeps isCopy and the list read from running on an index that is out of
     * range.
     */
    fun isSelectable(fileIndex: Int?): Boolean =
        fileIndex != null &&
            fileIndex in fileSolved.indices &&
            !isCopy(fileIndex) &&
            fileSolved[fileIndex] &&
            getMove(fileIndex) == null
}
