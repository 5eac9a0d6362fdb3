package com.taldarix.nightfront.app

import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Applies an edit to a JSON session config file and writes the result back through a
 *  temporary file. */
object ConfigFileUpdater {
    /**
     * Unknown keys are dropped and invalid values fall back to defaults, so the decoded config can
     * hold less than the file does.
     */
    val lenientJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    val prettyJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /** What the edit function decided for the loaded config. */
    sealed interface Decision {
        /** Write [config] to the file; [summary] describes the change. */
        data class Write(val config: SessionConfig, val summary: String) : Decision

        /** Leave the file alone; [message] says why. */
        data class Refuse(val message: String) : Decision
    }

    /** Outcome of one update. */
    sealed interface WriteResult {
        /** Saved: [config] is the file's new content; [summary] describes the change. */
        data class Written(val config: SessionConfig, val summary: String) : WriteResult

        /** Nothing was saved ([message] says why). */
        data class Failed(val message: String) : WriteResult
    }

    /** Reads and parses [file], refuses it when its features are rejected against
     *  [supportedFeatures], applies [mutate] and, for a [Decision.Write], replaces the file with
     *  the merged text. */
    fun update(file: File, supportedFeatures: Set<String>, mutate: (SessionConfig) -> Decision): WriteResult {
        if (!file.exists()) return WriteResult.Failed("Config file not found: ${file.path}")
        val diskText = try {
            file.readText()
        } catch (e: Exception) {
            return WriteResult.Failed("Could not read ${file.path}: ${e.message}")
        }
        val original = try {
            lenientJson.decodeFromString(SessionConfig.serializer(), diskText)
        } catch (e: Exception) {
            return WriteResult.Failed("Could not parse ${file.path}: ${e.message}")
        }

        // Refuse before anything touches disk.
        val featureRejections = SessionConfigFeatures.excludeKeys(original.schemaFeatures, supportedFeatures)
        if (featureRejections.isNotEmpty()) {
            return WriteResult.Failed(SessionConfigFeatures.describeRejection(featureRejections, file.path))
        }

        val decision = mutate(original)
        if (decision is Decision.Refuse) return WriteResult.Failed(decision.message)
        // Decision is sealed with two variants, so after the Refuse check this cast cannot fail.
        val write = decision as Decision.Write

        // The temporary file sits beside the target, so the move stays within one directory.
        val tmp = File("${file.path}.tmp").toPath()
        return try {
            // The merge uses the raw disk text rather than the original config, since lenient
            // decoding lost whatever it ignored.
            val originalObject = ConfigMerger.parseObject(diskText)
            val newText = ConfigMerger.encodeConfig(write.config, originalObject)

            val dst = file.toPath()
            Files.writeString(tmp, newText)
            // Fall back to a plain replace where the filesystem can't move atomically.
            try {
                // With an atomic move, readers see either the old file or the new one, never a
                // half-written one.
                Files.move(tmp, dst, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING)
            }
            WriteResult.Written(write.config, write.summary)
        } catch (e: Exception) {
            WriteResult.Failed("Could not write ${file.path}: ${e.message}")
        } finally {
            // After a successful move this finds nothing. After a failure it removes the leftover,
            // and runCatching keeps a cleanup error from replacing the result.
            runCatching { Files.deleteIfExists(tmp) }
        }
    }
}
