package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.EmptyCopyCleaner
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.LeftoverFolder
import com.taldarix.nightfront.processing.LightRemovalPlanner
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BlinkReviewer {

    class DescribeOriginalLambda(
        private val reviewer: BlinkReviewer,
        private val path: Path
    ) {
        suspend fun runSuspend(scope: CoroutineScope): String = reviewer.describeFolder(path)
    }

    class DescribeCopyLambda(
        private val reviewer: BlinkReviewer,
        private val path: Path
    ) {
        suspend fun runSuspend(scope: CoroutineScope): String = reviewer.describeFolder(path)
    }

    class RemoveFramesTask(
        private val session: RunSession,
        private val reviewer: BlinkReviewer,
        private val verdicts: List<FrameVerdict>,
        private val lightRefs: List<LightRemovalPlanner.LightRefPub>,
        private val ignoredFolder: String?,
        private val path: Path,
        private val copyOnly: Boolean,
        private val projectView: ProjectView
    ) {

        suspend fun runSuspend(scope: CoroutineScope) {
            try {
                val removedVerdicts = ArrayList<FrameVerdict>()
                val messages = ArrayList<String>()
                val copyNames = LinkedHashSet<String>()
                val removedSourceIds = LinkedHashSet<Path>()
                // One stamp is taken per run, so every frame moved in this call gets the same
                // value.
                val stamp = companion.timestampFormatter().format(Instant.now())
                // classifyFrames fills messages, copyNames, removedSourceIds and removedVerdicts
                // off the caller's dispatcher, and they are read only after it returns.
                withContext(Dispatchers.Default) {
                    reviewer.classifyFrames(
                        verdicts, lightRefs, ignoredFolder, path, copyOnly,
                        messages, copyNames, removedSourceIds, removedVerdicts, stamp, projectView
                    )
                }
                session.tags = session.tags + removedSourceIds
                val line = StringBuilder()
                if (removedVerdicts.isNotEmpty()) {
                    line.append("Removed ").append(removedVerdicts.size).append(" frame(s): originals moved to ")
                    val ignored = ignoredFolder ?: "the ignored folder"
                    line.append(ignored).append('\\')
                    if (copyNames.isNotEmpty()) {
                        line.append(", calibrated copies ").append(copyNames.joinToString("; "))
                    }
                    line.append(". The Targets page count changes only when you apply the review that follows.")
                }
                if (messages.isNotEmpty()) {
                    if (line.isNotEmpty()) {
                        line.append('\n')
                    }
                    line.append(messages.joinToString("\n"))
                }
                val outcome = line.toString()
                // An empty outcome clears the headline rather than showing a blank one.
                reviewer.setHeadline(outcome.ifEmpty { null })
                // Refresh the review and master.
                reviewer.probeAsync()
                val masterCtx = reviewer.projectViewFor(session.logFile)
                val reloaded = masterCtx?.let { reviewer.buildSummary(it) }
                // A reloaded summary with no frames is passed as null, the same as when no project
                // view is found.
                reviewer.restoreMaster(reloaded?.takeUnless { it.frames.isEmpty() })
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops, instead of being logged
                // as a failed remove by the catch below.
                if (e is CancellationException) {
                    throw e
                }
                // A null exception message falls back to the exception's class name.
                reviewer.appendLog("Remove failed: " + (e.message ?: e::class.simpleName))
            } finally {
                // The selection is cleared whether the remove succeeds, fails or is cancelled.
                reviewer.setSelection(null)
            }
        }
    }

    class RemoveCopyTask(
        private val folderName: String,
        private val copy: LeftoverFolder,
        private val reviewer: BlinkReviewer,
        private val rig: RigView,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            try {
                val removedText = ProcessingGate.instance.runWithLabel("removing $folderName") {
                    withContext(Dispatchers.Default) {
                        EmptyCopyCleaner.instance.tryRemoveEmptyCopy(copy, rig.toSnapshot())
                    }
                }
                // A null result from tryRemoveEmptyCopy falls back to a generic message built from
                // the folder names.
                val text = removedText
                        ?: ("Removed " + folderName
                            + ", the empty copy of " + copy.namesake.name + ".")
                reviewer.appendOutput(text)
                reviewer.setProjectName(text)
                reviewer.probeAsync(true)
            } catch (e: Exception) {
                // Cancellation is rethrown here too, so it is never reported as a failed removal.
                if (e is CancellationException) {
                    throw e
                }
                reviewer.appendLog(
                    "Removing " + folderName + " failed: "
                        + (e.message ?: e::class.simpleName) + " — rescan to see what is left."
                )
            } finally {
                reviewer.setSelection(null)
            }
        }
    }

}
