package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationMatcher
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameCollector
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.PersistentHeaderCache
import com.taldarix.nightfront.processing.PlatformSelector
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.TransitAudit
import com.taldarix.nightfront.processing.TransitFitsManifest
import com.taldarix.nightfront.processing.TransitPhotometryRecord
import com.taldarix.nightfront.processing.create
import com.taldarix.nightfront.remote.CalibrateRequest
import com.taldarix.nightfront.remote.CosmeticSource
import com.taldarix.nightfront.remote.LogSink
import com.taldarix.nightfront.remote.RunExecutor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant

/**
 * Calibrate for photometry: a transit's lights calibrated in PixInsight at native resolution and
 * without cosmetic correction, with the rig library's masters that fit them ([CalibrationMatcher], as
 * BlinkReviewer.calibrate picks them), into photometry\calibrated\. The reference frame is copied into
 * photometry\detection\ as the detection image, the record lists both, and the pressed marker tells
 * Photometry that Calibrate finished.
 */
object PhotometryPipeline {

    /** What one Calibrate did: [calibrated] of [lights] frames, the [detection] image, or why it stopped. */
    data class Outcome(
        val lights: Int,
        val calibrated: Int,
        val mastersBuilt: Int,
        val detection: Path?,
        val failure: String?,
        val cancelled: Boolean = false,
    )

    /** Runs Calibrate for [audit]'s transit of [rig] on [executor]; the caller holds the processing gate. */
    fun runPipeline(audit: TransitAudit.AuditReport, rig: RigView, executor: RunExecutor, sink: LogSink, cancelled: () -> Boolean): Outcome {
        val light = audit.folder
        fun failed(reason: String, wasCancelled: Boolean = false) = Outcome(audit.lights.size, 0, 0, null, reason, wasCancelled)
        if (audit.pressable()) return failed(audit.messages.joinToString("; "))
        if (audit.lights.isEmpty()) return failed("there are no lights in ${light.folderName}")
        val collector = FrameCollector(PlatformSelector.forCurrentOs(), PersistentHeaderCache.load(rig.folder, rig.index))
        val library = mastersIn(collector, rig.folder.path.resolve(rig.index.libraryFolder), FileLocation.LIBRARY, rig.folder.path)
        val associations = CalibrationMatcher.planAll(audit.lights, library, rig.index.matchFlatsOnRotation, CalibrationTool.PIXINSIGHT.masterFormat)
        for (gap in associations.flatMap { it.gaps }.distinct()) sink.onWarning("${gap.kind.name.lowercase()}: ${gap.detail}")
        // No filter or panel folder: the frames land directly in photometry\calibrated\, where the record's entries sit.
        val jobs = associations.map {
            CalibrationJob(it.group.lights.map { l -> l.path }, it.bias?.master?.header?.path, it.dark?.master?.header?.path,
                it.flat?.master?.header?.path, binning = it.group.key.binning)
        }
        sink.onMessage(PhotometryMessages.calibratingNote(audit))
        val request = CalibrateRequest(CalibrationTool.PIXINSIGHT, jobs, TransitAudit.calibratedDir(light),
            CosmeticSource.FromSettings(TransitAudit.cosmeticCorrectionOff), create(rig.folder, rig.index), light.folderName,
            LightCheckMode.Check(emptySet()), photometry = true)
        val result = executor.execute(request, sink, cancelled)
        when (val outcome = result.outcome) {
            is RunOutcome.NotStarted -> return failed(outcome.reason)
            is RunOutcome.Failed -> return failed(outcome.reason)
            is RunOutcome.Cancelled -> return failed("cancelled", true)
            is RunOutcome.Completed, is RunOutcome.FinishedUnparsed -> {}
        }
        val calibrated = result.move?.moved.orEmpty().map { it.landed }
        if (calibrated.isEmpty()) return failed("PixInsight wrote no calibrated frame")
        val photometry = TransitAudit.photometryDir(light)
        val detection = TransitAudit.referenceFrame(calibrated) { null }!!.let {
            Files.copy(it, Files.createDirectories(TransitAudit.detectionDir(light)).resolve(it.fileName), StandardCopyOption.REPLACE_EXISTING)
        }
        val loaded = TransitPhotometryRecord.load(photometry) as? TransitPhotometryRecord.LoadResult.Ok
        var record = (loaded?.record ?: TransitPhotometryRecord()).copy(files = emptyList(), writtenAt = Instant.now().toString())
        for ((file, role) in calibrated.map { it to "calibrated" } + (detection to "detection")) {
            record = record.withEntry(TransitPhotometryRecord.Entry(TransitAudit.relativePath(photometry, file), role,
                Files.size(file), TransitFitsManifest.mtimeOrNull(file) ?: 0L))
        }
        TransitPhotometryRecord.save(photometry, record)?.let { return failed("the photometry record could not be written ($it)") }
        Files.writeString(TransitAudit.pressedMarker(light), Instant.now().toString())
        return Outcome(audit.lights.size, calibrated.size, 0, detection, null)
    }
}
