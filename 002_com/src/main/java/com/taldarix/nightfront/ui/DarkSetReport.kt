package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TransitDarkSetConfig
import com.taldarix.nightfront.app.buildDarkSet
import com.taldarix.nightfront.model.Binning
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.processing.CalibrationLookup
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.HeaderGroup
import com.taldarix.nightfront.processing.ResolvedMaster
import java.nio.file.Path

/**
 * Dark-set logic for the dark-set dialog: grouping the library's darks,
 * describing a set, judging its coverage and applying typed edits.
 *
 * A [DarkGroup] is one acquisition set in the library: the exposure frames
 * shot together at one gain / offset / readout mode / temperature and one
 * binning.
 */
object DarkSetReport {
    /** Every dark-set field that can be marked as guessed, in saved order. */
    private val darkSetKeys: List<String> = listOf("temperature", "gain", "offset", "readoutMode", "exposures")

    /** The source key a dark frame records for each [darkSetKeys] field. */
    private val settingAliases: Map<String, String> = mapOf(
        "gain" to "gain",
        "offset" to "offset",
        "readoutMode" to "readoutMode",
        "temperature" to "temperature",
        "exposures" to "exposure",
    )

    /** The blocker text when the library has no master darks at the [darkTimes] binning. */
    fun describeMissingMasters(darkTimes: Int): String =
        "No ${Binning.toTimesLabel(darkTimes)} master darks in this rig's library: enter the set below."

    /**
     * The blocker text when a [config] is dark frames of other binning than
     * the transits shoot at. Null when it matches or there is no set.
     */
    fun describeBinningMismatch(config: TransitDarkSetConfig?, transitBinning: Int?): String? {
        val set = buildDarkSet(config) ?: return null
        val transitTimes = Binning.toBinning(transitBinning)
        if (set.binningFactor == transitTimes) return null
        val transits = Binning.toTimesLabel(transitTimes)
        return "These darks are ${Binning.toTimesLabel(set.binningFactor)}, " +
            "but transits shoot at $transits: choose $transits darks, or change the transit binning."
    }

    /** The guess marker on a field that was filled from a guess. */
    private fun guessedMarker(guessed: Collection<String>?, key: String): String = if (key in guessed.orEmpty()) "†" else ""

    /** Sources that count as a guess rather than a recorded header value. */
    private fun isGuessedSource(source: HeaderGroup?): Boolean = source == HeaderGroup.FILENAME ||
        source == HeaderGroup.RIG_DEFAULT || source == HeaderGroup.SUB_NAMES

    /**
     * Groups the library's dark frames at [binning] by gain, offset, readout
     * mode name and temperature, in capture-condition order (cooler, then low
     * gain).
     *
     * Only master darks at the wanted binning count; a dark with no binning
     * counts as unbinned. Binned darks additionally count only on *recorded*
     * binning headers, not guessed ones. Frames whose exposures are not whole
     * seconds are counted toward [DarkGroup.skippedNotWhole]. Groups with no
     * whole-second exposure are omitted.
     */
    fun buildDarkGroups(
        tags: List<ResolvedMaster>,
        binning: Int?,
        camera: CameraControls,
    ): List<DarkGroup> {
        val binningFactor = Binning.toBinning(binning)
        val wantedBinning = Binning.toXLabel(binningFactor)
        // Only darks at the wanted binning pass, and a dark with no binning passes only when the
        // wanted factor is 1. The second filter drops binned darks whose binning came from a
        // filename, rig default or sub names, but keeps every unbinned one.
        val matching = tags.filter { it.frameType == FrameKind.DARK &&
            if (it.binning != null) it.binning.equals(wantedBinning, ignoreCase = true) else binningFactor == 1
        }.filter { binningFactor == 1 || !isGuessedSource(it.sources["binning"]) }
        // A blank or padded readout mode name is trimmed and turned into null, so "" and null fall
        // into one group.
        return matching.groupBy { frame ->
            GroupKey(frame.gain, frame.offset, frame.readoutModeName?.trim()?.ifEmpty { null }, frame.tempC)
        }.entries.map { (key, frames) ->
            val whole = frames.filter { asWholeNumber(it.exposureSec) != null }
            // This has the same length as whole, so frames.size minus it is the count of non-whole
            // frames.
            val wholeSeconds = whole.mapNotNull { asWholeNumber(it.exposureSec) }
            // A field is marked when any frame supplied it from a guess; exposures only count whole ones.
            val guessed = settingAliases.filter { (field, header) ->
                val sources = if (field == "exposures") whole else frames
                // Exposures are judged only on the whole-second frames, since the others never
                // reach the group's list.
                sources.any { isGuessedSource(it.sources[header]) }
            }.keys
            // skippedNotWhole counts frames and is taken before the distinct step: 5 frames with 2
            // at 0.5 s give 2, even if the other 3 share one exposure.
            DarkGroup(key.gain, key.offset, key.readoutModeName, key.tempC,
                wholeSeconds.distinct().sorted(),
                frames.size - wholeSeconds.size, guessed, binningFactor, camera)
        }.filter { it.exposures.isNotEmpty() }.sortedWith(
            compareBy({ group -> sortKeyTemp(group) }, { group -> sortKeyGain(group) }, { group -> sortKeyOffset(group) }, { group -> sortKeyReadout(group) }))
    }

    /** The number as whole, or null when it is not a positive whole number. */
    fun asWholeNumber(value: Double?): Int? {
        // Rejecting values above Int.MAX_VALUE keeps the later toInt from overflowing. NaN,
        // infinities, zero and negatives all give null.
        if (value == null || value.isNaN() || value.isInfinite() || value <= 0.0
            || value > Int.MAX_VALUE) return null
        val whole = value.toLong()
        // toLong truncates, so only values with no fractional part round-trip: 30.0 gives 30, 30.5
        // gives null.
        return if (whole.toDouble() == value) whole.toInt() else null
    }

    /** The config the dialog shows for [group]: the set ready to save. */
    fun toDarkSetConfig(group: DarkGroup): TransitDarkSetConfig {
        // A readout mode name that parses as a non-negative integer becomes the mode number and
        // the name is dropped: "2" gives readoutMode 2. "Gain_H0" or "-1" stay as the name with no
        // number.
        val numericMode = group.readoutModeName?.toIntOrNull()?.takeIf { it >= 0 }
        // toType lists gain when it is unknown, and offset only when it is unknown on a camera
        // that has one. A camera without offset marks it none instead.
        return TransitDarkSetConfig(
            gain = group.gain,
            offset = group.offset,
            readoutMode = numericMode,
            readoutModeName = if (numericMode == null) group.readoutModeName else null,
            temperatureC = group.tempC,
            exposures = group.exposures,
            toType = listOfNotNull("gain".takeIf { group.gain == null },
                "offset".takeIf { group.offset == null && group.camera.hasOffset }).ifEmpty { null },
            // The fields filled from a guess, in saved order.
            guessed = DarkSetReport.darkSetKeys.filter { it in group.guessed }.ifEmpty { null },
            none = listOf("offset").takeIf { !group.camera.hasOffset },
            // The binning the set's darks were taken at.
            binning = Binning.toBinningOrNull(group.binning),
        )
    }

    /** The library's raw-sub coverage of [group]'s set, for the dialog's coverage line. */
    fun toFitsSelectionFromGroup(group: DarkGroup, tags: List<CalibrationLookup.Frame>?): CalibrationLookup.Coverage? =
        tags?.let { CalibrationLookup.computeCoverage(it, group.gain, group.offset, group.readoutModeName, group.tempC,
            group.exposures, binningLabel(group.binning)) }

    /** The library's raw-sub coverage of [config]'s set, for the dialog's coverage line. */
    fun toFitsSelectionFromConfig(config: TransitDarkSetConfig?, tags: List<CalibrationLookup.Frame>?): CalibrationLookup.Coverage? {
        // Coverage needs a temperature and at least one valid exposure. Without either, or without
        // tags, there is no coverage.
        val set = buildDarkSet(config) ?: return null
        val temp = set.temperatureC ?: return null
        if (set.validExposures.isEmpty()) return null
        return tags?.let { CalibrationLookup.computeCoverage(it, set.gain, set.offset, set.readoutModeName, temp,
            set.validExposures, binningLabel(set.binningFactor)) }
    }

    /** "30, 60, 120 s" from a sorted whole-seconds list. */
    private fun exposureList(exposures: List<Int>): String = exposures.joinToString(", ") + " s"

    /**
     * The one line for a set's raw subs. "raw subs: all" is stated outright,
     * so completeness never has to be inferred from missing phrases.
     */
    fun describeRawSubs(coverage: CalibrationLookup.Coverage): String {
        if (coverage.isComplete) return "raw subs: all"
        if (coverage.isAllMissing) return "raw subs: none"
        // Missing 60 s plus biases gives "raw subs: 60 s and biases missing".
        val parts = listOf(
            coverage.missingExposures.takeIf { it.isNotEmpty() }?.let { exposureList(it) },
            "biases".takeIf { coverage.biasesMissing },
        ).filterNotNull().joinToString(" and ")
        return "raw subs: $parts missing"
    }

    /** The description line for a group card, with the coverage verdict appended. */
    fun describeGroup(group: DarkGroup, coverage: CalibrationLookup.Coverage?): String =
        group.describe() + (coverage?.let { " · ${describeRawSubs(it)}" } ?: "")

    /**
     * The reliance of [config]'s set on the transit [file], named [name]:
     * null when the set has no exposures or none of its subs resolve to
     * [file]; otherwise with the subs that would stand in for it, if any.
     */
    private fun buildReliance(
        tags: List<CalibrationLookup.Frame>,
        file: Path,
        name: String,
        config: TransitDarkSetConfig,
    ): Reliance? {
        val set = buildDarkSet(config) ?: return null
        if (set.validExposures.isEmpty()) return null
        val binning = binningLabel(set.binningFactor)
        val places = CalibrationLookup.findPlaces(tags,
            set.gain, set.offset, set.readoutModeName, set.temperatureC, set.validExposures, binning)
        // A set that never resolves to file is not a reliance. A null fallback is read by
        // relianceWarning as a set that gets refused.
        if (places.none { it.matches(file) }) return null
        val fallback = CalibrationLookup.findPlacesForPath(tags, file, set.gain, set.offset, set.readoutModeName,
            set.temperatureC, set.validExposures, binning)?.map { it.describe() }
        return Reliance(name, fallback)
    }

    /**
     * Every set whose subs resolve to [file], named for the message: the
     * transit's own set first, then the other transits' sets, each name once.
     */
    fun collectReliances(
        file: Path,
        tags: List<CalibrationLookup.Frame>,
        darkSetConfig: TransitDarkSetConfig?,
        allDarkSetConfigs: List<Pair<String, TransitDarkSetConfig>>,
    ): List<Reliance> {
        val own = darkSetConfig?.let { buildReliance(
            tags, file, "the transit dark set (${describeConfig(it)})", it) }
        // Configs equal to the transit's own are dropped by equality, so a transit sharing that
        // exact set is not named again. distinctBy then keeps the first entry for each name.
        val others = allDarkSetConfigs.filter { it.second != darkSetConfig }
            .mapNotNull { (tag, config) -> buildReliance(tags, file, "$tag's dark set", config) }
        return listOfNotNull(own) + others.distinctBy { it.name }
    }

    /**
     * ["a", "b", "c"] gives "a, b and c", and an empty list gives "".
     */
    private fun joinWithAnd(names: List<String>): String = when (names.size) {
        0 -> ""
        1 -> names[0]
        2 -> "${names[0]} and ${names[1]}"
        else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
    }

    /**
     * The warning under the transit tables when transits rely on these subs:
     * Make FITS switches the sets with a fallback and refuses the rest. A
     * failed check gets its own message. Null when nothing is relied on.
     */
    fun relianceWarning(reliances: List<Reliance>, unreadable: Boolean): String? {
        // The unreadable check comes first, so any reliances passed along with it are ignored.
        if (unreadable) return "Could not check whether transits rely on these subs."
        if (reliances.isEmpty()) return null
        val withFallback = reliances.filter { it.fallback != null }
        val withoutFallback = reliances.filter { it.fallback == null }
        // Fallback sets shared by several reliances are listed once.
        val fallbackSets = withFallback.flatMap { it.fallback.orEmpty() }.distinct()
        // If every reliance has a fallback, only the switch is named. If none has one, only the
        // refusal is named. If mixed, both are named, saying which sets switch and which refuse.
        val action = when {
            withoutFallback.isEmpty() -> "Make FITS set switches to ${joinWithAnd(fallbackSets)}."
            withFallback.isEmpty() -> "Make FITS set refuses those transits until new ones are shot."
            else -> "Make FITS set switches ${joinWithAnd(withFallback.map { it.name })} to ${joinWithAnd(fallbackSets)} " +
                "and refuses transits on ${joinWithAnd(withoutFallback.map { it.name })} until new ones are shot."
        }
        return "Transits rely on these subs: ${joinWithAnd(reliances.map { it.name })}. Without them, $action"
    }

    /**
     * The message for an incomplete set: the values still to type in, or else
     * the raw subs still missing from the library. Null when nothing is missing.
     */
    fun incompleteMessage(
        config: TransitDarkSetConfig?,
        coverage: CalibrationLookup.Coverage?,
        camera: CameraControls,
    ): String? {
        val set = camera.tagUnsupported(buildDarkSet(config)) ?: return null
        val typeables = listOfNotNull(
            "the gain".takeIf { set.gain == null && "gain" in set.toType && "gain" !in set.none },
            "the offset".takeIf { set.offset == null && "offset" in set.toType && "offset" !in set.none },
            set.modeNameIfUnnumbered?.let { "the readout mode number for \"$it\"" },
        )
        // Values still to type come before missing subs: the subs message appears only once every
        // typeable field is filled.
        if (typeables.isEmpty()) {
            // Nothing left to type: the set is incomplete only while raw subs are missing.
            if (coverage == null || coverage.isComplete) return null
            val exposures = coverage.missingExposures.takeIf { it.isNotEmpty() }?.let { "${exposureList(it)} dark" }
            // Missing 60 and 120 plus biases gives "60, 120 s dark or bias". With no missing
            // exposures it reads "bias".
            val raw = if (exposures != null && coverage.biasesMissing) "$exposures or bias" else exposures ?: "bias"
            return "Incomplete: no raw $raw subs in Transits\\ or the library's Archive\\ — " +
                "Make FITS set needs them; masters alone won't do. Shoot them."
        }
        return "Incomplete: type ${joinWithAnd(typeables)}."
    }

    /** Whether [config] still has fields marked as guessed. */
    fun hasGuesses(config: TransitDarkSetConfig?): Boolean = config?.guessed.orEmpty().isNotEmpty()

    /**
     * The "-10 °C · gain 0 · offset 0 · readout mode 0 (name) · 30, 60 s" line
     * for a set, with its binning when binned. Camera controls this camera
     * lacks are omitted; guessed values get the marker.
     */
    fun describeConfig(config: TransitDarkSetConfig?, camera: CameraControls = CameraControls.DEFAULT): String {
        if (config == null) return "Not set: a transit with no recorded set is left out of the export until you choose one."
        val guessed = config.guessed.orEmpty()
        val typeable = config.toType.orEmpty()
        val noned = config.none.orEmpty()
        val modeName = config.readoutModeName?.trim()?.ifEmpty { null }
        // A missing value shows "none" when marked none, "?" when marked to type, and is left out
        // otherwise; none wins over to type.
        val gainText = config.gain?.toString()
            ?: if ("gain" in noned) "none" else if ("gain" in typeable) "?" else null
        val offsetText = config.offset?.toString()
            ?: if ("offset" in noned) "none" else if ("offset" in typeable) "?" else null
        // A readout mode with a name but no number shows as "?" followed by the name.
        val modeText = config.readoutMode?.toString() ?: if (modeName != null) "?" else null
        return listOfNotNull(
            config.temperatureC?.let { "$it °C" + guessedMarker(guessed, "temperature") } ?: "no temperature",
            gainText?.let { "gain $it" + guessedMarker(guessed, "gain") },
            if (camera.hasOffset) offsetText?.let { "offset $it" + guessedMarker(guessed, "offset") } else null,
            if (modeText != null && camera.hasReadoutMode) "readout mode $modeText" +
                (modeName?.let { " ($it)" } ?: "") + guessedMarker(guessed, "readoutMode") else null,
            config.exposures?.takeIf { it.isNotEmpty() }
                ?.let { it.distinct().sorted().joinToString(", ") + " s" + guessedMarker(guessed, "exposures") }
                ?: "no exposures",
            config.binning?.takeIf { it > 1 }?.let { "binned " + Binning.toTimesLabel(it) },
        ).joinToString(" · ")
    }

    private data class GroupKey(
        val gain: Int?,
        val offset: Int?,
        val readoutModeName: String?,
        val tempC: Int?,
    )

    /**
     * One acquisition set found in the library, as the dialog lists it: its
     * capture settings and whole-second exposures, how many frames were
     * skipped for exposures that are not whole seconds, which fields came
     * from a guess (markers), the binning the set belongs to and the camera's
     * controls, so an offset the camera lacks is left off the description.
     */
    data class DarkGroup(
        val gain: Int?,
        val offset: Int?,
        val readoutModeName: String?,
        val tempC: Int?,
        val exposures: List<Int>,
        val skippedNotWhole: Int,
        val guessed: Set<String>,
        val binning: Int,
        val camera: CameraControls,
    ) {
        /**
         * "-5 °C · gain 57 · offset 0 · Gain_H0 (12-bit) · 30, 60 s", with
         * guessed values marked.
         */
        fun describe(): String {
            // Unlike describeConfig, a missing temperature or gain shows "?" instead of being
            // omitted.
            return listOfNotNull(
                (tempC ?: "?").toString() + " °C" + guessedMarker(guessed, "temperature"),
                "gain " + (gain ?: "?") + guessedMarker(guessed, "gain"),
                if (camera.hasOffset) "offset " + (offset ?: "?") + guessedMarker(guessed, "offset") else null,
                readoutModeName?.let { it + guessedMarker(guessed, "readoutMode") },
                exposures.joinToString(", ") + " s" + guessedMarker(guessed, "exposures"),
            ).joinToString(" · ")
        }
    }

    /** A set whose dark subs resolve to the transit's file, and the subs that would stand in for it. */
    data class Reliance(
        val name: String,
        val fallback: List<String>?,
    )

    /** The binning's label as the library tags it. */
    private fun binningLabel(factor: Int): String = Binning.toXLabel(factor)

    /**
     * Groups with no temperature sort last. A missing gain or offset sorts before 0, and a missing
     * readout mode name sorts first.
     */
    private fun sortKeyTemp(g: DarkGroup): Comparable<*> = g.tempC ?: Int.MAX_VALUE
    private fun sortKeyGain(g: DarkGroup): Comparable<*> = g.gain ?: -1
    private fun sortKeyOffset(g: DarkGroup): Comparable<*> = g.offset ?: -1
    private fun sortKeyReadout(g: DarkGroup): Comparable<*> = g.readoutModeName ?: ""
    /**
     * The binning is applied after transform, so an edit can never change it.
     */
    private fun withBinning(transform: (TransitDarkSetConfig) -> TransitDarkSetConfig, binning: Int?, config: TransitDarkSetConfig): TransitDarkSetConfig =
        transform(config).copy(binning = binning)
    /**
     * Confirming clears the field from both toType and guessed.
     */
    private fun clearGuessFor(wantedKey: String, config: TransitDarkSetConfig): TransitDarkSetConfig {
        return config.copy(toType = config.toType.orEmpty().filterNot { it == wantedKey }.ifEmpty { null },
            guessed = config.guessed.orEmpty().filterNot { it == wantedKey }.ifEmpty { null })
    }
    /**
     * The temperature guess marker is dropped even when the temperature is cleared.
     */
    private fun withTemperature(newTemp: Int?, config: TransitDarkSetConfig): TransitDarkSetConfig {
        return config.copy(temperatureC = newTemp,
            guessed = config.guessed.orEmpty().filterNot { it == "temperature" }.ifEmpty { null })
    }
    private fun withExposures(newList: List<Int>?, config: TransitDarkSetConfig): TransitDarkSetConfig =
        config.copy(exposures = newList,
            guessed = config.guessed.orEmpty().filterNot { it == "exposures" }.ifEmpty { null })
    private fun withoutValue(values: List<String>?, value: String): List<String>? =
        values.orEmpty().filterNot { it == value }.ifEmpty { null }
    /**
     * Any edit drops the field's guess marker, but only a typed number removes it from toType and
     * none. Clearing the value keeps those, so the field still shows "?" or "none". key picks the
     * field: any label other than "Gain" or "Offset" writes readoutMode.
     */
    private fun applySetting(wantedKey: String, newVal: Int?, key: String, config: TransitDarkSetConfig): TransitDarkSetConfig {
        val typed = newVal != null
        val cleared = config.copy(
            toType = if (typed) withoutValue(config.toType, wantedKey) else config.toType,
            guessed = withoutValue(config.guessed, wantedKey),
            none = if (typed) withoutValue(config.none, wantedKey) else config.none)
        return when (key) {
            "Gain" -> cleared.copy(gain = newVal)
            "Offset" -> cleared.copy(offset = newVal)
            else -> cleared.copy(readoutMode = newVal)   // "Readout mode"
        }
    }

    /**
     * Applies the typed temperature to [m]'s set. Returns the message to show
     * for invalid input, else null.
     */
    fun applyTemperatureText(m: AnalysisState, text: String, autoFocused: Boolean): String? {
        // Text equal to the shown value is a confirmation, not an edit. With no temperature set,
        // blank text matches "" and changes nothing.
        if (text.trim() == textOf(m.darkSetConfig?.temperatureC)) {
            confirmGuessedField(m, text, "temperature", autoFocused)
            return null
        }
        val temp: Int? = if (text.isBlank()) {
            null
        } else {
            // parseSigned also accepts the typographic minus sign, so "−10" reads as -10.
            parseSigned(text) ?: return "Enter the sensor temperature as a whole number of °C, such as -10."
        }
        m.darkSetConfig = updateDarkSet(m) { config -> withTemperature(temp, config) }
        return null
    }

    /** Retyping a guessed or to-type field's shown value confirms it: its markers are cleared. */
    private fun confirmGuessedField(m: AnalysisState, text: String, field: String, autoFocused: Boolean) {
        val config = m.darkSetConfig ?: return
        // Only a retype in a field the dialog focused itself confirms. Blank text never does.
        if (!autoFocused || text.isBlank()) return
        if (field in config.guessed.orEmpty() + config.toType.orEmpty()) {
            m.darkSetConfig = updateConfig(config) { cleared -> clearGuessFor(field, cleared) }
        }
    }

    /**
     * Applies the typed exposure list to [m]'s set. Returns the message to
     * show for invalid input, else null.
     */
    fun applyExposuresText(m: AnalysisState, text: String, autoFocused: Boolean): String? {
        // The comparison is with the "30, 60" form. The same list typed another way, such as "60
        // 30", is parsed and saved again, which also drops the exposures guess marker.
        if (text.trim() == joinIntegers(m.darkSetConfig?.exposures)) {
            confirmGuessedField(m, text, "exposures", autoFocused)
            return null
        }
        val newExposures = ArrayList<Int>()
        // Commas, spaces and semicolons all separate: "30;60 120" gives 30, 60, 120.
        for (token in text.split(',', ' ', ';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val value = token.toIntOrNull()
            // One bad token rejects the whole input and leaves the set unchanged.
            if (value == null || value <= 0) {
                return "Enter whole seconds above 0, separated by commas, such as 30, 60, 120."
            }
            newExposures.add(value)
        }
        // Duplicates are merged and the list is sorted. Input with no tokens clears the exposures.
        val exposures = newExposures.distinct().sorted().ifEmpty { null }
        m.darkSetConfig = updateDarkSet(m) { config -> withExposures(exposures, config) }
        return null
    }

    private fun parseSigned(text: String): Int? =
        text.trim().replace('−', '-').toIntOrNull()

    /**
     * Applies [transform] to [config], or to a blank set when there is none,
     * and drops empty marker lists. Null when nothing but the binning is left.
     */
    private fun updateConfig(
        config: TransitDarkSetConfig?,
        transform: (TransitDarkSetConfig) -> TransitDarkSetConfig,
    ): TransitDarkSetConfig? {
        // With no set yet, the edit starts from a blank TransitDarkSetConfig.
        val changed = transform(config ?: TransitDarkSetConfig())
        val cleaned = changed.copy(
            toType = changed.toType?.ifEmpty { null },
            guessed = changed.guessed?.ifEmpty { null },
            none = changed.none?.ifEmpty { null })
        // The binning is left out of the emptiness check, so a set holding nothing but a binning
        // counts as empty and becomes null instead of being saved.
        return if (cleaned.copy(binning = null) != TransitDarkSetConfig()) cleaned else null
    }

    /**
     * [m]'s set after [transform], kept at the set's binning or, for a new
     * set, at the transits' binning. Null when the edit leaves the set empty.
     */
    private fun updateDarkSet(m: AnalysisState, transform: (TransitDarkSetConfig) -> TransitDarkSetConfig): TransitDarkSetConfig? {
        val config = m.darkSetConfig
        // A new set starts at the transits' binning. An existing one keeps its own, even if the
        // transits' binning has since changed.
        val wantedBinning = if (config == null) Binning.toBinningOrNull(m.transitBinning) else config.binning
        return updateConfig(config) { current -> withBinning(transform, wantedBinning, current) }
    }

    /**
     * Applies the typed gain, offset or readout mode ([key] is the field's
     * label) to [m]'s set. Returns the message to show for invalid input, else null.
     */
    fun applyDarkSettingText(m: AnalysisState, key: String, text: String, autoFocused: Boolean): String? {
        // Any label other than these three throws IllegalStateException.
        val current = when (key) {
            "Offset" -> m.darkSetConfig?.offset
            "Readout mode" -> m.darkSetConfig?.readoutMode
            "Gain" -> m.darkSetConfig?.gain
            else -> error("not a dark-set setting: $key")
        }
        val wantedKey = when (key) {
            "Gain" -> "gain"
            "Offset" -> "offset"
            else -> "readoutMode"
        }
        if (text.trim() == textOf(current)) {
            confirmGuessedField(m, text, wantedKey, autoFocused)
            return null
        }
        val newVal: Int? = if (text.isBlank()) {
            null
        } else {
            val value = parseSigned(text)
            // Negative numbers are rejected, and a blank field clears the value instead.
            if (value == null || value < 0) {
                return "Enter a whole number of 0 or more, or leave it empty for the camera's own."
            }
            value
        }
        m.darkSetConfig = updateDarkSet(m) { config -> applySetting(wantedKey, newVal, key, config) }
        return null
    }

    /** The exposure times as the field shows them: "30, 60, 120". */
    fun joinIntegers(values: List<Int>?): String = values.orEmpty().joinToString(", ")

    /** A setting as its field shows it: the number, or empty when unset. */
    fun textOf(v: Int?): String = v?.toString().orEmpty()

}
