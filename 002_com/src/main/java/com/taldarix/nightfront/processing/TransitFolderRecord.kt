/*
 * Stores one JSON record per transit folder that describes an observation window, and rebuilds
 * windows from those records. All writes go through update, which holds a single lock while it
 * reads the current record, applies a change and writes the result, so writes from this process
 * never interleave. save builds a record from a window and writes it only when it differs from
 * what is stored. forFolder scans the transit folder's subfolders, decodes each record into a
 * Window with its session night, and keeps only the folders whose name matches the path pathFor
 * computes. withPredictedTransit fills in predicted ingress, mid and egress times from the
 * planet's elements.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.parseEpochSecond
import com.taldarix.nightfront.transit.PlanetElements
import com.taldarix.nightfront.transit.TransitPredictor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.io.path.listDirectoryEntries
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The window bounds are stored as text and parsed with parseEpochSecond only when used, so a
 * malformed bound drops just that record in toEntry or withPredictedTransit instead of failing
 * decoding.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TransitFolderRecord(
    val version: Int = 1,
    val reservationId: String? = null,
    val hostTargetId: String,
    val planetName: String,
    val windowStartUtc: String,
    val windowEndUtc: String,
    // Written only when present, even though defaults are otherwise encoded.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val reservation: ReservationConfig? = null
) {
    companion object {
        /**
         * With encodeDefaults and explicitNulls, version and a null reservationId are always
         * written out, while ignoreUnknownKeys lets files that carry extra keys still decode.
         */
        private val json = Json {
            prettyPrint = true
            encodeDefaults = true
            ignoreUnknownKeys = true
            explicitNulls = true
        }

        /**
         * The lock guards only update; read on its own takes no lock.
         */
        private val lock = Any()

        fun resolveRecordFile(path: Path): Path {
            return path.resolve(".nightfront-transit.json")
        }

        fun read(path: Path): TransitFolderRecord? {
            val path1 = resolveRecordFile(path)
            // With NOFOLLOW_LINKS, a symbolic link at the record's path counts as no record.
            if (!Files.isRegularFile(path1, LinkOption.NOFOLLOW_LINKS)) {
                return null
            }
            // Any read or decode failure, such as malformed JSON or a missing required field,
            // gives null, so callers cannot tell a bad file from an absent one.
            return try {
                val text = Files.readString(path1)
                json.decodeFromString<TransitFolderRecord>(serializer(), text)
            } catch (_: Throwable) {
                null
            }
        }

        fun encode(path: Path, record: TransitFolderRecord): String? {
            val value = json.encodeToString<TransitFolderRecord>(serializer(), record)
            // The result of writeText is passed straight back, and update treats null as a
            // successful write.
            return RigIndexStore.writeText(resolveRecordFile(path), value)
        }

        fun save(path: Path, entry: TransitWindows.Window, planetName: String, reservation: ReservationConfig? = null): String? {
            // A path that is not a directory returns null without writing anything.
            return if (!Files.isDirectory(path)) {
                null
            } else update(path) {
                // Keep the stored reservation only while the folder still belongs to the same reservation.
                val keptReservation = reservation
                    ?: it?.takeIf { current -> current.reservationId == entry.reservationId }?.reservation
                // If the rebuilt record equals the stored one, the workflow returns null and
                // update skips the write, so saving the same window again leaves the file
                // untouched.
                val next = fromReservation(entry, planetName, keptReservation).takeIf { candidate -> candidate != it }
                next
            }.second
        }

        fun stripDateSuffix(path: Path, date: LocalDate): String {
            val name = path.fileName.toString()
            // A folder named as the text, a space and the ISO date yields just the text, and a
            // name without that exact suffix comes back unchanged.
            val dateSuffix = " ${date}"
            return name.removeSuffix(dateSuffix)
        }

        fun fromReservation(
            entry: TransitWindows.Window,
            planetName: String,
            reservation: ReservationConfig?):
        TransitFolderRecord {
            return TransitFolderRecord(
                reservationId = entry.reservationId,
                hostTargetId = entry.hostTargetId,
                planetName = planetName,
                windowStartUtc = entry.start.toString(),
                windowEndUtc = entry.end.toString(),
                reservation = reservation
            )
        }

        // Fills in predicted transit times when the reservation has none yet.
        fun withPredictedTransit(
            record: TransitFolderRecord,
            elementsFor: (String) -> PlanetElements
        ): TransitFolderRecord? {
            // Null means there is nothing to change: there is no reservation, or at least one
            // predicted time is already set.
            val reservation = record.reservation ?: return null
            if (reservation.predictedIngressUtc != null || reservation.predictedMidUtc != null || reservation.predictedEgressUtc != null) {
                return null
            }
            val start = parseEpochSecond(record.windowStartUtc) ?: return null
            val end = parseEpochSecond(record.windowEndUtc) ?: return null
            val elements = try {
                // The reservation's own planet name takes precedence over the record's, and any
                // exception from elementsFor is turned into null.
                elementsFor(reservation.planetName ?: record.planetName)
            } catch (_: Throwable) {
                null
            } ?: return null
            val prediction = TransitPredictor.predictTimes(elements, start, end) ?: return null
            return record.copy(
                reservation = reservation.copy(
                    predictedIngressUtc = toIsoInstant(prediction.ingressEpochSec),
                    predictedMidUtc = toIsoInstant(prediction.midEpochSec),
                    predictedEgressUtc = toIsoInstant(prediction.egressEpochSec)
                )
            )
        }

        /**
         * The pair holds the record that should now be on disk and the write error. When the write
         * fails, the first value is the previous record, not the new one.
         */
        fun update(path: Path, workflow: (TransitFolderRecord?) -> TransitFolderRecord?): Pair<TransitFolderRecord?, String?> {
            return synchronized(lock) {
                val current = read(path)
                val next = workflow(current)
                if (next == null) {
                    Pair(current, null)
                } else {
                    val error = encode(path, next)
                    Pair(if (error == null) next else current, error)
                }
            }
        }

        fun toEntry(config: TransitFolderRecord, zoneId: ZoneId): TransitWindows.Window? {
            val parsedStart = parseEpochSecond(config.windowStartUtc)
            val start = parsedStart ?: return null
            val parsedEnd = parseEpochSecond(config.windowEndUtc)
            val end = parsedEnd ?: return null
            // An end before the start is rejected, while an end equal to the start still gives a
            // window.
            if (end < start) {
                return null
            }
            val startValue = Instant.ofEpochSecond(start)
            // The night the window belongs to is worked out from its start instant in the given
            // zone.
            val resolvedNight = CalibrationPlanner.sessionDate(startValue, zoneId)
            val night = resolvedNight ?: return null
            return TransitWindows.Window(
                reservationId = config.reservationId,
                hostTargetId = config.hostTargetId,
                planetName = config.planetName,
                start = startValue,
                end = Instant.ofEpochSecond(end),
                night = night
            )
        }

        fun forFolder(config: RigFolder, zoneId: ZoneId): List<TransitWindows.Window> {
            val path = TransitWindows.transitFolder(config)
            if (!Files.isDirectory(path)) {
                return emptyList()
            }
            val directories = try {
                path.listDirectoryEntries().filter { config1 -> Files.isDirectory(config1) }
            } catch (_: Throwable) {
                emptyList()
            }
            // Names are compared lowercased with Locale.ROOT, so the order is case-insensitive and
            // does not depend on the default locale.
            val sorted = directories.sortedWith(
                Comparator(fun(a: Path, b: Path): Int {
                    return compareValues(a.fileName.toString().lowercase(Locale.ROOT), b.fileName.toString().lowercase(Locale.ROOT))
                }))
            val entries = ArrayList<TransitWindows.Window>()
            for (element in sorted) {
                val record = read(element) ?: continue
                val entry = toEntry(record, zoneId) ?: continue
                val calibration = TransitWindows.pathFor(config, record.planetName, entry.night)
                // A folder whose name differs from the one pathFor gives for the record's planet
                // and night is skipped, even when its record decodes.
                val match = calibration.fileName.toString() == element.fileName.toString()
                var update = false
                if (match) {
                    update = true
                }
                if (!update) {
                    continue
                }
                entries.add(entry)
            }
            return entries
        }

        private fun toIsoInstant(seconds: Double): String {
            // Math.round rounds halves up, so 100.5 seconds becomes 101, and the instant prints as
            // ISO-8601 UTC.
            return Instant.ofEpochSecond(Math.round(seconds)).toString()
        }

    }
}
