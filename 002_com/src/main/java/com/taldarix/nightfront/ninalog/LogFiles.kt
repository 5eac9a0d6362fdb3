package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.nio.file.Path

/** Finds PHD2 guide logs in a folder. */
object LogFiles {

    /** True only for PHD2's guide log file names (`PHD2_GuideLog_*.txt`, in any case). */
    fun isLogFileName(fileName: String): Boolean =
        fileName.startsWith("PHD2_GuideLog_", ignoreCase = true) &&
            fileName.endsWith(".txt", ignoreCase = true)

    /**
     * The PHD2 guide log files directly under [root], in filename order. Empty when [root]
     * is not a directory.
     */
    fun list(root: Path): List<Path> {
        if (!Files.isDirectory(root)) return emptyList()
        // use closes the directory stream, which Files.list leaves open otherwise.
        return Files.list(root).use { children ->
            children.filter(::isLogFile).sorted(FileNameOrder()).toList()
        }
    }

    /**
     * Directories with a log-like name are skipped.
     */
    private fun isLogFile(path: Path): Boolean =
        Files.isRegularFile(path) && isLogFileName(path.fileName.toString())

    /**
     * Plain case-sensitive string order. NightPlan keeps the earlier file's session on a score
     * tie, so this order decides ties.
     */
    class FileNameOrder : Comparator<Path> {
        override fun compare(a: Path, b: Path): Int =
            compareValues(a.fileName.toString(), b.fileName.toString())
    }
}
