package com.taldarix.nightfront.move

import com.taldarix.nightfront.processing.ProjectsRoot
import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.processing.listFolders
import com.taldarix.nightfront.skymap.DigestTools
import com.taldarix.nightfront.skymap.GalleryStore
import kotlinx.serialization.json.JsonPrimitive
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes

/**
 * Checks a restored bundle against the machine it landed on: what the chosen
 * projects root already holds, and whether the restored gallery opens with every
 * image it was exported with. It only reads the target.
 */
object BundleVerifier {

    /** What this machine's projects root holds against what the bundle came from. */
    data class ProjectsCheck(
        val found: List<BundledRig>,
        val total: Int,
    ) {
        /**
         * A bundle with no rigs is never complete, and isEmpty does not tell a missing root from
         * one holding none of the rigs.
         */
        val isComplete: Boolean get() = total > 0 && found.size == total
        val isEmpty: Boolean get() = found.isEmpty()
    }

    /**
     * Matches folder identities (never names) against the bundle's rigs. A folder without an
     * identity marker is not counted; if the folders cannot be listed, nothing is found.
     */
    fun checkRigs(root: Path, rigs: List<BundledRig>): ProjectsCheck {
        if (!root.isDirectory()) return ProjectsCheck(found = emptyList(), total = rigs.size)
        // A listing failure reads as an empty folder rather than an error.
        val onDisk = runCatching {
            listFolders(ProjectsRoot(root)).mapNotNull { folder ->
                (RigIdentity.readRigId(folder.path) as? RigIdentity.RigIdentityResult.Valid)
                    ?.marker?.rigId
            }.toSet()
        }.getOrDefault(emptySet())
        // Rigs sharing a folderId are each counted by one matching folder.
        return ProjectsCheck(found = rigs.filter { it.rigId in onDisk }, total = rigs.size)
    }

    /**
     * The bundle's config or imaging-target record, by its recorded identity where it has one and
     * by digest otherwise.
     */
    fun matchesConfig(file: Path, config: BundledConfig): Boolean {
        if (!file.isRegularFile()) return false
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
        val identity = (ConfigSanitizer.parseJsonObject(bytes)?.get("imagingSystemId") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        // A recorded identity only short-cuts the check; a file with another identity still
        // matches when its digest does.
        if (!config.imagingSystemId.isNullOrBlank() && identity == config.imagingSystemId) return true
        return MoveBundler.sha256Hex(bytes) == config.sha256
    }

    /** Opens [galleryFolder]'s gallery and checks it against the bundle's recorded entries and sample digests. */
    fun checkGallery(galleryFolder: Path, expected: BundledGallery): GalleryCheck {
        val samplesChecked = expected.samples.size
        // With no recorded entries the check can never pass, since isPassing needs idsTotal above
        // zero, so the gallery is not opened.
        if (expected.entryIds.isEmpty()) return GalleryCheck(
            idsFound = 0,
            idsTotal = 0,
            samplesMatched = 0,
            samplesChecked = samplesChecked,
            problem = "The bundle recorded no gallery images to check this folder against.",
        )
        // Checked before opening, so a missing file gets its own message instead of the generic
        // read failure.
        val galleryJson = galleryFolder.resolve("gallery.json")
        if (!galleryJson.isRegularFile()) return GalleryCheck(
            idsFound = 0,
            idsTotal = expected.entryIds.size,
            samplesMatched = 0,
            samplesChecked = samplesChecked,
            problem = "There is no gallery.json in $galleryFolder.",
        )
        val store = runCatching { GalleryStore(galleryFolder) }.getOrElse {
            return GalleryCheck(
                idsFound = 0,
                idsTotal = expected.entryIds.size,
                samplesMatched = 0,
                samplesChecked = samplesChecked,
                problem = "The gallery in $galleryFolder could not be read.",
            )
        }
        // A gallery that reported a load error is not checked further.
        store.loadError()?.let {
            return GalleryCheck(
                idsFound = 0,
                idsTotal = expected.entryIds.size,
                samplesMatched = 0,
                samplesChecked = samplesChecked,
                problem = it,
            )
        }
        val presentIds = store.entries().map { it.id }.toSet()
        // A sample missing from the store, not a regular file, or failing to hash counts as
        // unmatched.
        val matched = expected.samples.count { sample ->
            val file = store.imagePath(sample.id)
                ?: return@count false
            file.isRegularFile() &&
                runCatching { DigestTools.sha256(file) }.getOrNull() == sample.fingerprint
        }
        return GalleryCheck(
            idsFound = expected.entryIds.count { it in presentIds },
            idsTotal = expected.entryIds.size,
            samplesMatched = matched,
            samplesChecked = samplesChecked,
        )
    }

    data class GalleryCheck(
        val idsFound: Int,
        val idsTotal: Int,
        /** Samples whose file is present and whose digest matched. */
        val samplesMatched: Int,
        val samplesChecked: Int,
        /** Why the gallery could not be checked; null when it could. */
        val problem: String? = null,
    ) {
        /**
         * With no recorded samples, the entry ids alone decide.
         */
        val isPassing: Boolean
            get() = problem == null && idsTotal > 0 && idsFound == idsTotal &&
                samplesMatched == samplesChecked
    }
}
