package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds the names of stacked files:
 *   ${object}_${filter}[_${binning}][_${date}_${integrationTime}]
 * Stacked files on disk get the .xisf extension.
 */
object FileNameBuilder {

    /**
     * Locale.ROOT so the date text does not follow the default locale.
     */
    private val DATE_FORMAT: DateTimeFormatter =
        DateTimeFormatter
            .ofPattern("yyyy-MM-dd", Locale.ROOT)

    /**
     * Suffix appended to a stacked-file name. date is rendered as
     * yyyy-MM-dd; integrationSec is rendered as e.g. 12h05m.
     */
    data class StackedNameSuffix(
        val date: LocalDate,
        val integrationSec: Double?
    ) {
        /**
         * Renders the suffix as ${date}_${integrationTime}, dropping
         * the time part when integrationSec is null, non-finite or
         * negative. In that case only the date is returned (no trailing
         * underscore).
         */
        fun toSuffix(): String {
            // listOfNotNull drops a null time part, so the date stands alone with no trailing '_'.
            val parts = listOfNotNull(
                DATE_FORMAT.format(date),
                formatIntegrationTime(integrationSec)
            )
            return parts.joinToString("_")
        }
    }

    /**
     * Builds the stacked-file basename without an extension:
     * ${object}_${sanitize(filter)}[_${sanitize(binning)}]. A filter that
     * sanitizes to an empty string becomes "unfiltered".
     */
    fun buildName(objectName: String, filter: String, binningLabel: String?): String {
        val sanitizedFilter = sanitize(filter)
        val effectiveFilter = sanitizedFilter.ifEmpty { "unfiltered" }
        return joinNameParts(objectName, effectiveFilter, binningLabel)
    }

    /**
     * objectName is used as given, not sanitized; the StackGroup overloads sanitize it first.
     */
    fun buildStackedName(
        objectName: String,
        filter: String,
        binningLabel: String?,
        stackedNameSuffix: StackedNameSuffix?
    ): String {
        val stem = buildName(objectName, filter, binningLabel)
        return if (stackedNameSuffix == null) stem else "${stem}_${stackedNameSuffix.toSuffix()}"
    }

    fun buildStackedName(group: StackGroup, filter: String, fallbackObjectName: String): String =
        buildStackedName(group, filter, fallbackObjectName, null)

    /**
     * Builds the stacked name for [group], using [fallbackObjectName] when
     * the group has no object name of its own.
     */
    fun buildStackedName(
        group: StackGroup,
        filter: String,
        fallbackObjectName: String,
        stackedNameSuffix: StackedNameSuffix?
    ): String {
        val objectName = group.firstLabel() ?: fallbackObjectName
        return buildStackedName(sanitize(objectName), filter, group.key.binning, stackedNameSuffix)
    }

    /**
     * Builds a name for [group] without a filter segment:
     * ${object}[_${binning}].
     */
    fun buildFilterlessName(group: StackGroup, fallbackObjectName: String): String {
        val objectName = group.firstLabel() ?: fallbackObjectName
        return joinNameParts(sanitize(objectName), null, group.key.binning)
    }

    fun resolveFilePath(
        savePath: Path,
        group: StackGroup,
        filter: String,
        fallbackObjectName: String
    ): Path = resolveFilePath(savePath, group, filter, fallbackObjectName, null)

    /**
     * Derives the path of the stacked .xisf file for [group] inside
     * [savePath]. Pure — does not touch the filesystem.
     */
    fun resolveFilePath(
        savePath: Path,
        group: StackGroup,
        filter: String,
        fallbackObjectName: String,
        stackedNameSuffix: StackedNameSuffix?
    ): Path =
        savePath.resolve(buildStackedName(group, filter, fallbackObjectName, stackedNameSuffix) + ".xisf")

    /**
     * Returns a single-line display string for an integration time in
     * seconds, e.g. 19800.0 sec becomes "5h30m". The seconds are
     * rounded to the nearest minute before splitting into (h, m).
     *
     * A null, non-finite, or negative input returns null — callers
     * treat null as "omit the time segment".
     */
    fun formatIntegrationTime(integrationTimeSec: Double?): String? {
        val t = integrationTimeSec ?: return null
        if (!t.isFinite() || t < 0) return null
        // Rounds to the nearest minute before splitting, so 89 sec gives 0h01m and 45000 sec gives
        // 750 min, 12h30m; hours are not capped at 24.
        val totalMin = Math.round(t / 60.0)
        val hours = totalMin / 60
        val minutes = totalMin % 60
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.ROOT, "%dh%02dm", hours, minutes)
    }

    /**
     * Inserts [suffix] into a stacked filename immediately after the
     * sanitized-object portion — so M31_Ha.xisf with object M31 becomes
     * M31_${suffix}_Ha.xisf. If the name does not start with the object,
     * everything before the last '.' counts as the object portion.
     * A null suffix returns the stem unchanged.
     */
    fun appendSuffix(
        stem: String,
        sanitizedObject: String,
        suffix: StackedNameSuffix?
    ): String {
        if (suffix == null) return stem
        val objectPortion = if (stem.startsWith(sanitizedObject)) {
            sanitizedObject
        } else {
            // The stem has no leading object here, so the tail kept after the object portion is
            // just the extension, or empty when the stem has no '.'.
            stem.substringBeforeLast('.')
        }
        val suffixStr = suffix.toSuffix()
        // Everything after the object portion is kept as is.
        val tail = stem.substring(objectPortion.length)
        return "${objectPortion}_${suffixStr}${tail}"
    }

    /**
     * Builds a sample name with the given [extension], optionally with a
     * date/integration-time suffix for [date].
     */
    fun buildExampleName(withSuffix: Boolean, date: LocalDate, extension: String): String {
        val objectName = sanitize("Spaghetti Nebula Panel 2")
        val integrationSec = 45000.0
        val binningLabel = "1x1"
        val filter = "Ha"
        // Gives Spaghetti_Nebula_Panel_2_Ha_1x1, plus "_${date}_12h30m" when withSuffix is true,
        // since 45000 sec rounds to 750 minutes.
        val suffix = integrationSec.takeIf { withSuffix }?.let { StackedNameSuffix(date, it) }
        return buildStackedName(objectName, filter, binningLabel, suffix) + "." + extension
    }

    /**
     * Trims, turns every char other than a letter, digit, '.' or '-' into '_', collapses runs of
     * '_' and strips '_', '.' and '-' at both ends: "Spaghetti Nebula Panel 2" becomes
     * "Spaghetti_Nebula_Panel_2", and a blank name becomes "".
     */
    fun sanitize(name: String): String =
        name.trim().map { c ->
            if (c.isLetterOrDigit() || c == '.' || c == '-') c else '_'
        }.joinToString("").replace(Regex("_+"), "_").trim('_', '.', '-')

    /**
     * Uses "stack" for an empty [objectName], sanitizes [binningLabel],
     * drops null segments and joins the rest with '_'.
     */
    private fun joinNameParts(
        objectName: String,
        filter: String?,
        binningLabel: String?
    ): String {
        val safeObject = objectName.ifEmpty { "stack" }
        // Filter is not sanitized here; buildName passes an already sanitized one and
        // buildFilterlessName passes null.
        return listOfNotNull(safeObject, filter, binningLabel?.let { sanitize(it) })
            .joinToString("_")
    }
}
