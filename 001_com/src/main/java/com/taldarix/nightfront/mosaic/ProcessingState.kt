package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A config's processing folders: the frames waiting in [sourceFolder] (the queue), where results
 * go ([targetFolder]), and the changes seen in the source folder while it is watched.
 */
class ProcessingState {
    var sourceFolder by mutableStateOf<String?>(null)
    var targetFolder by mutableStateOf<String?>(null)

    /** Frame files in the source folder, by path. */
    var queue by mutableStateOf<List<File>>(emptyList())
        private set

    /** One line per change seen in the source folder since the last dismissal. */
    var folderChanges by mutableStateOf<List<String>>(emptyList())
        private set

    fun dismissFolderChanges() {
        folderChanges = emptyList()
    }

    /** Lists the frames in the source folder again. */
    suspend fun refreshQueue() {
        queue = withContext(Dispatchers.IO) { listFrames(sourceFolder) }
    }

    /** Checks the source folder every [periodMillis] until cancelled, noting frames that came or went. */
    suspend fun startWatching(periodMillis: Long = 5_000) {
        var seen = withContext(Dispatchers.IO) { listFrames(sourceFolder) }.toSet()
        while (true) {
            delay(periodMillis)
            val now = withContext(Dispatchers.IO) { listFrames(sourceFolder) }.toSet()
            val notes = describeChanges(seen, now)
            if (notes.isNotEmpty()) {
                folderChanges = folderChanges + notes
                queue = now.sortedBy { it.path }
            }
            seen = now
        }
    }

    companion object {
        private val FRAME_EXTENSIONS = setOf("fits", "fit", "fts", "xisf")

        /** The frame files under [folder], sorted by path; empty when it is unset or missing. */
        fun listFrames(folder: String?): List<File> {
            val root = folder?.let(::File)?.takeIf { it.isDirectory } ?: return emptyList()
            return root.walkTopDown()
                .filter { it.isFile && it.extension.lowercase() in FRAME_EXTENSIONS }
                .sortedBy { it.path }
                .toList()
        }

        /** The lines telling how [before] became [after]: frames added, frames removed. */
        fun describeChanges(before: Set<File>, after: Set<File>): List<String> {
            val added = after - before
            val removed = before - after
            return buildList {
                if (added.isNotEmpty()) add("${added.size} new frame(s) in the source folder")
                if (removed.isNotEmpty()) add("${removed.size} frame(s) gone from the source folder")
            }
        }
    }
}
