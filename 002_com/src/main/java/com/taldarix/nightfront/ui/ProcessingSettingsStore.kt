package com.taldarix.nightfront.ui

import androidx.compose.runtime.mutableStateOf
import co.touchlab.kermit.Logger
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.ImagingSystemProcessing
import com.taldarix.nightfront.processing.AppBundles
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.ModeResolver
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.processing.StackingSettings
import java.nio.file.Path
import java.util.Locale

/**
 * Processing configuration, persisted to the app preferences. Per-system schemes are keyed by rig identifier
 * when known, falling back to the normalized name. Each accessor takes the system reference it targets, so
 * callers don't pass keys.
 */
object ProcessingSettingsStore {
    private val pixInsightPath = mutableStateOf<String?>(null)
    private val dataFolder = mutableStateOf<String?>(null)
    private val sirilPath = mutableStateOf<String?>(null)
    private val workingFolder = mutableStateOf<String?>(null)
    private val extraFolders = mutableStateOf(emptyList<String>())
    private val processingPipelineId = mutableStateOf<String?>(null)
    private val enabled = mutableStateOf(true)
    private val imagingSystems = mutableStateOf<Map<String, ImagingSystemProcessing>>(emptyMap())

    /**
     * The preferences are loaded once, on first access to this object.
     */
    init {
        val prefs = AppPreferencesStore.load()
        storePixInsightPath(prefs.pixinsightExePath)
        storeDataFolder(prefs.projectsRootPath)
        storeSirilPath(prefs.sirilExePath)
        storeProcessingPipelineId(prefs.calibrationEngine)
        storeExtraFolders(prefs.workingRootHistory)
        storeWorkingFolder(prefs.workingRootPath)
        storeImagingSystems(prefs.processingBySystem)
        storeEnabled(prefs.offerFlatBlinkBeforeBuild)
    }

    fun getPixInsightPath(): String? = pixInsightPath.value
    fun getDataFolder(): String? = dataFolder.value
    fun getSirilPath(): String? = sirilPath.value
    fun getWorkingFolder(): String? = workingFolder.value
    fun getExtraFolders(): List<String> = extraFolders.value
    fun getProcessingPipelineId(): String? = processingPipelineId.value
    fun isEnabled(): Boolean = enabled.value
    fun getImagingSystems(): Map<String, ImagingSystemProcessing> = imagingSystems.value

    private fun storePixInsightPath(value: String?) {
        pixInsightPath.value = value
    }

    private fun storeDataFolder(value: String?) {
        dataFolder.value = value
    }

    private fun storeSirilPath(value: String?) {
        sirilPath.value = value
    }

    private fun storeWorkingFolder(value: String?) {
        workingFolder.value = value
    }

    private fun storeExtraFolders(value: List<String>) {
        extraFolders.value = value
    }

    private fun storeProcessingPipelineId(value: String?) {
        processingPipelineId.value = value
    }

    private fun storeEnabled(value: Boolean) {
        enabled.value = value
    }

    private fun storeImagingSystems(value: Map<String, ImagingSystemProcessing>) {
        imagingSystems.value = value
    }

    /** The active working folder, or null when none is set. */
    fun getWorkingFolderPath(): Path? = getWorkingFolder()?.let { Path.of(it) }

    /**
     * The folders which search-by-name resolution should consult: the active working folder followed by
     * [getExtraFolders]. Distinct, in order; entries that are not valid paths are skipped.
     */
    fun getSearchFolders(): List<Path> {
        // The working folder comes first. distinct then drops its copy from the history, keeping
        // the first occurrence.
        val candidates = listOfNotNull(getWorkingFolder()) + getExtraFolders()
        // Strings that Path.of rejects are skipped here instead of throwing.
        return candidates.distinct().mapNotNull { runCatching { Path.of(it) }.getOrNull() }
    }

    /** The PixInsight executable: the program found through [AppBundles] under the stored path, else the stored path. */
    fun getPixInsightExePath(): Path? {
        val stored = getPixInsightPath()?.let { Path.of(it) } ?: return null
        // When no program is found under the stored path, the stored path itself is returned.
        return AppBundles.findProgramInBundle(stored, AppBundles.pixInsightNames) ?: stored
    }

    /** The Siril executable: the stored path, resolved like [getPixInsightExePath]. */
    fun getSirilExePath(): Path? {
        val stored = getSirilPath()?.let { Path.of(it) } ?: return null
        return AppBundles.findProgramInBundle(stored, AppBundles.sirilNames) ?: stored
    }

    /** The configured data folder, or null when none is set. */
    fun getDataFolderPath(): Path? = getDataFolder()?.let { Path.of(it) }

    fun hasDataFolder(): Boolean = getDataFolder() != null

    /** The selected processing tool. */
    fun getProcessingPipeline(): CalibrationTool = CalibrationTool.findById(getProcessingPipelineId())

    /** The configured executable for the selected pipeline, or null when it is not set. */
    fun getPixinsightExecutablePath(): Path? =
        when (getProcessingPipeline()) {
            CalibrationTool.PIXINSIGHT -> getPixInsightExePath()
            CalibrationTool.SIRIL -> getSirilExePath()
        }

    /** True when an executable for [getProcessingPipeline] is set. */
    fun hasExecutable(): Boolean =
        when (getProcessingPipeline()) {
            CalibrationTool.PIXINSIGHT -> getPixInsightExePath() != null
            CalibrationTool.SIRIL -> getSirilExePath() != null
        }

    /** Where to set the active tool's executable. */
    fun getExecutableHint(): String =
        when (getProcessingPipeline()) {
            CalibrationTool.PIXINSIGHT -> "Set the PixInsight executable in App settings › Paths"
            CalibrationTool.SIRIL -> "Set the Siril executable (siril-cli.exe) in App settings › Paths"
        }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale. Example: "  My Rig "
     * becomes "my rig".
     */
    fun normalizeKey(name: String): String = name.trim().lowercase(Locale.ROOT)

    /** True when [key] is a rig identifier rather than a legacy name-derived key. */
    fun isRigIdentifier(key: String): Boolean = RigIdentity.isRigId(key)

    /**
     * The existing rig identifier whose display name is [name]. When several rigs carry the name, the smallest
     * identifier is returned. Null when no rig carries the name or when [name] is blank.
     */
    fun findSystemKeyByName(name: String): String? {
        val target = normalizeKey(name)
        // A blank or whitespace-only name matches nothing.
        if (target.isEmpty()) return null
        val matching = getImagingSystems().entries.filter { (key, scheme) ->
            isRigIdentifier(key) && scheme.displayName?.let { normalizeKey(it) } == target
        }
        // With several matches, the smallest key in string order is returned, so the result does
        // not depend on map iteration order.
        return matching.map { it.key }.minOrNull()
    }

    /** True when a scheme exists under [key]. */
    fun hasSystem(key: String): Boolean = getImagingSystems().containsKey(key)

    /**
     * The stored key for [ref]: its identifier when a scheme exists under it, else the rig carrying its name,
     * else a stored legacy name key.
     */
    fun resolveSystemKey(ref: ImagingSystemRef): String? {
        // The identifier wins only when a scheme is stored under it. Otherwise resolution falls
        // through to the name.
        ref.systemId?.takeIf { hasSystem(it) }?.let { return it }
        findSystemKeyByName(ref.systemName)?.let { return it }
        val byName = normalizeKey(ref.systemName)
        // A normalized name that happens to look like a rig identifier is not accepted as a legacy
        // key, so a name can never resolve to some other rig's entry this way.
        return byName.takeIf { hasSystem(it) && !isRigIdentifier(it) }
    }

    private fun findSystem(ref: ImagingSystemRef): ImagingSystemProcessing? =
        resolveSystemKey(ref)?.let { getImagingSystems()[it] }

    fun getFlatIntegrationSettings(ref: ImagingSystemRef): FlatIntegrationSettings =
        findSystem(ref)?.flatIntegration ?: FlatIntegrationSettings.defaults

    fun getStackingSettings(ref: ImagingSystemRef): StackingSettings =
        findSystem(ref)?.stacking ?: StackingSettings.DEFAULT

    /** The per-system note, or null. */
    fun getSystemNote(ref: ImagingSystemRef): String? = findSystem(ref)?.downloadFolder

    /** True when calibration is enabled for this system (default off, including the no-system case). */
    fun isCalibrationEnabled(ref: ImagingSystemRef): Boolean = findSystem(ref)?.deleteAfterImport == true

    /** True when debayering is enabled for this system (default off). */
    fun isDebayerEnabled(ref: ImagingSystemRef): Boolean = findSystem(ref)?.keepFlatSubsInPlace == true

    /** The per-system cosmetic-correction configuration, or the default. */
    fun getCosmeticCorrectionSettings(ref: ImagingSystemRef): CosmeticCorrectionSettings =
        findSystem(ref)?.cosmeticCorrection ?: CosmeticCorrectionSettings.DEFAULT

    /**
     * The per-system integer-resampling mode. Defaults to 1; a stored value [ModeResolver] does not accept is
     * logged and replaced by 1.
     */
    fun getIntegerResampling(ref: ImagingSystemRef): Int {
        // No stored scheme or no stored mode gives 1.
        val stored = findSystem(ref)?.integerResample ?: return 1
        if (ModeResolver.isValidMode(stored)) return stored
        Logger.withTag("ProcessingSettings").w {
            "Integer resampling $stored for ${ref.systemName} is not one of ${ModeResolver.validModes}; using 1 (none)"
        }
        return 1
    }

    /** The per-system persisted set of excluded file names. */
    fun getExcludedFileNames(ref: ImagingSystemRef): Set<String> =
        findSystem(ref)?.batchExcludedProjects?.toSet() ?: emptySet()

    /** Replace the per-system persisted set of excluded file names. Equal writes are ignored. */
    fun setExcludedFileNames(ref: ImagingSystemRef, fileNames: Set<String>) {
        // Equal writes return early so they neither save nor re-key the entry.
        if (fileNames == getExcludedFileNames(ref)) return
        updateSystem(ref) { it.withExcludedFileNames(fileNames) }
    }

    /**
     * The other customized rigs as `key → displayName` pairs, sorted by display name case-insensitively. Only
     * customized schemes ([ImagingSystemProcessing.isCustomized]) appear. Empty when there is no other system.
     */
    fun listOtherSystems(ref: ImagingSystemRef): List<Pair<String, String>> {
        // When no scheme is stored, the ref's identifier or normalized name stands in as its own
        // key, so only other systems are listed.
        val ownKey = resolveSystemKey(ref) ?: ref.systemId ?: normalizeKey(ref.systemName)
        return getImagingSystems()
            .filterKeys { it != ownKey }
            .filterValues { it.isCustomized }
            .map { (key, scheme) -> key to (scheme.displayName ?: key) }
            .sortedBy { it.second.lowercase(Locale.ROOT) }
    }

    /**
     * Read-modify-write a scheme, persisting the result. A blank [ImagingSystemRef.systemName] is ignored. A rig
     * identifier is preferred as the key; the name supplies the display name. A scheme left at its defaults is
     * removed.
     */
    private fun updateSystem(
        ref: ImagingSystemRef,
        transform: (ImagingSystemProcessing) -> ImagingSystemProcessing,
    ) {
        val name = ref.systemName.trim()
        if (name.isEmpty()) return
        val resolved = resolveSystemKey(ref)
        val identifier = ref.systemId?.takeIf(::isRigIdentifier)
        // The key prefers an existing rig-identifier entry, then the ref's own rig identifier,
        // then an existing legacy name key, and only then a fresh normalized name. A legacy entry
        // is therefore moved to the rig identifier as soon as the ref carries one.
        val key = when {
            resolved != null && isRigIdentifier(resolved) -> resolved
            identifier != null -> identifier
            resolved != null -> resolved
            else -> normalizeKey(name)
        }
        // The entry moves to a new key: back up the preferences first.
        if (resolved != null && resolved != key) AppPreferencesStore.backupBeforeRekey()
        val current = resolved?.let { getImagingSystems()[it] } ?: ImagingSystemProcessing()
        // A system with no stored scheme starts from a fresh ImagingSystemProcessing, so the
        // transform always receives a value.
        var updated = transform(current)
        // A customized scheme carries the system's name as its display name.
        if (!updated.isDefault) updated = updated.copy(displayName = name)
        // The old legacy key is dropped before the write, so a re-keyed scheme never stays stored
        // under both keys.
        val map = if (resolved != null && resolved != key) getImagingSystems().minus(resolved) else getImagingSystems()
        // A scheme left at its defaults is removed rather than stored. After a re-key this clears
        // both the old and the new key.
        val systems = if (updated.isDefault) map.minus(key) else map + (key to updated)
        storeImagingSystems(systems)
        saveAll()
        // This runs only after the new map has been saved.
        AppPreferencesStore.markMigrated()
    }

    /**
     * An empty set is stored as null. A non-empty set is stored sorted, so the persisted order
     * stays stable across writes.
     */
    private fun ImagingSystemProcessing.withExcludedFileNames(names: Set<String>): ImagingSystemProcessing =
        copy(batchExcludedProjects = names.sorted().takeIf { it.isNotEmpty() })

    fun setFlatIntegrationSettings(ref: ImagingSystemRef, value: FlatIntegrationSettings) {
        if (value == getFlatIntegrationSettings(ref)) return
        updateSystem(ref) { it.withFlatIntegrationSettings(value) }
    }

    fun setStackingSettings(ref: ImagingSystemRef, value: StackingSettings) {
        if (value == getStackingSettings(ref)) return
        updateSystem(ref) { it.withStackingSettings(value) }
        ProcessorRegistry.applyMatching(ref)
    }

    /** Set the per-system note (blank clears it). Equal writes are ignored. */
    fun setSystemNote(ref: ImagingSystemRef, value: String?) {
        // A blank note becomes null before comparing, so clearing an already empty note writes
        // nothing.
        val trimmed = value?.takeIf { it.isNotBlank() }
        if (trimmed == getSystemNote(ref)) return
        updateSystem(ref) { it.withSystemNote(trimmed) }
    }

    /** Toggle calibration for this system. No-op when [enabled] equals the value already stored. */
    fun setCalibrationEnabled(ref: ImagingSystemRef, enabled: Boolean) {
        if (enabled == isCalibrationEnabled(ref)) return
        updateSystem(ref) { it.withCalibrationEnabled(enabled) }
    }

    /** Toggle debayering for this system. Equal writes are ignored. */
    fun setDebayerEnabled(ref: ImagingSystemRef, enabled: Boolean) {
        if (enabled == isDebayerEnabled(ref)) return
        updateSystem(ref) { it.withDebayerEnabled(enabled) }
    }

    /**
     * Set the integer-resampling mode for this system. A mode outside [ModeResolver.validModes] is rejected with
     * a returned message.
     */
    fun setIntegerResampling(ref: ImagingSystemRef, value: Int): String? {
        if (!ModeResolver.isValidMode(value)) {
            return "Integer resampling must be one of ${ModeResolver.validModes.joinToString()}."
        }
        // This compares against the read value, which maps an invalid stored mode to 1. Setting 1
        // over an invalid stored mode therefore writes nothing and leaves the stored value as it
        // was.
        if (value == getIntegerResampling(ref)) return null
        updateSystem(ref) { it.withIntegerResampling(value) }
        ProcessorRegistry.applyMatching(ref)
        return null
    }

    /**
     * Set the per-system cosmetic-correction configuration. An invalid value (see
     * [CosmeticCorrectionSettings.validate]) is rejected with a returned message. A blank defect-map path
     * persists as null and the defect-map binning is normalized. Equal writes are ignored.
     */
    fun setCosmeticCorrectionSettings(ref: ImagingSystemRef, value: CosmeticCorrectionSettings): String? {
        // Normalizing happens before validation and before the equality check, so a blank path and
        // null compare equal. When normalizeBinning returns null, the original binning is kept so
        // validate can reject it.
        val normalized = value.copy(
            defectMapPath = value.defectMapPath?.takeIf { it.isNotBlank() },
            defectMapBinning = CosmeticCorrectionSettings.normalizeBinning(value.defectMapBinning) ?: value.defectMapBinning,
        )
        normalized.validate()?.let { return it }
        if (normalized == getCosmeticCorrectionSettings(ref)) return null
        updateSystem(ref) { it.withCosmeticCorrectionSettings(normalized) }
        return null
    }

    /**
     * Copy [sourceKey]'s processing settings onto [targetRef]. The source is looked up by its key, then by its
     * normalized key; a no-op when neither exists.
     */
    fun copySystemSettings(sourceKey: String, targetRef: ImagingSystemRef) {
        // The raw key is tried first, so a rig identifier is matched as stored before any case
        // folding.
        val source = getImagingSystems()[sourceKey] ?: getImagingSystems()[normalizeKey(sourceKey)] ?: return
        updateSystem(targetRef) { it.mergeSystemSettings(source) }
        ProcessorRegistry.applyMatching(targetRef)
    }

    /** Re-label a stored rig. A legacy key is moved to the ref's rig identifier; without one nothing is written. */
    fun setSystemLabel(ref: ImagingSystemRef, label: String) {
        val name = label.trim()
        if (name.isEmpty()) return
        val key = resolveSystemKey(ref) ?: return
        // resolveSystemKey only returns keys present in the map, so getValue finds an entry here.
        val current = getImagingSystems().getValue(key)
        val writeKey = when {
            isRigIdentifier(key) -> key
            else -> ref.systemId?.takeIf(::isRigIdentifier) ?: return
        }
        // Re-labelling with the same name under the same key writes nothing and does not back up.
        if (writeKey == key && current.displayName == name) return
        if (writeKey != key) AppPreferencesStore.backupBeforeRekey()
        storeImagingSystems(getImagingSystems().minus(key) + (writeKey to current.copy(displayName = name)))
        saveAll()
        // The registry is told about the stored key and the new label, not the ref as passed in.
        ProcessorRegistry.applyMatching(ImagingSystemRef(writeKey, name))
    }

    /** Persisted on change. */
    fun setEnabled(value: Boolean) {
        storeEnabled(value)
        saveAll()
    }

    fun setPixInsightPath(path: String?) {
        storePixInsightPath(path?.takeIf { it.isNotBlank() })
        saveAll()
    }

    fun setDataFolder(path: String?) {
        storeDataFolder(path?.takeIf { it.isNotBlank() })
        saveAll()
    }

    fun setSirilPath(path: String?) {
        storeSirilPath(path?.takeIf { it.isNotBlank() })
        saveAll()
    }

    /**
     * Set the working folder. The previous folder is kept in the history searched by [getSearchFolders]. Returns
     * a rejection message, with nothing persisted, or null on success.
     */
    fun setWorkingFolder(path: String?): String? {
        val next = path?.takeIf { it.isNotBlank() }
        // Path.of throws InvalidPathException for a string that is not a valid path. The
        // local-drive check applies only when a folder is being set, not when it is cleared.
        if (next != null && !ProcessingRunDirs.isLocalPath(Path.of(next))) {
            return "A network share cannot be the working folder: PixInsight fails silently there. " +
                "Choose a local drive, or map the share to a drive letter."
        }
        // Both the old folder and the new one are added to the history, and distinct keeps the
        // first occurrence. Example: history [A, B], working B, new C gives [A, B, C]. Clearing
        // the folder adds only the old one.
        storeExtraFolders((getExtraFolders() + listOfNotNull(getWorkingFolder(), next)).distinct())
        storeWorkingFolder(next)
        saveAll()
        return null
    }

    fun setProcessingPipeline(tool: CalibrationTool) {
        storeProcessingPipelineId(tool.id)
        saveAll()
    }

    private fun saveAll() {
        // Selecting PixInsight persists no engine id. Only other tools store their id.
        val engine = getProcessingPipelineId()?.takeIf { it != CalibrationTool.PIXINSIGHT.id }
        AppPreferencesStore.setImagingSystemProfile(
            pixinsightDir = getPixInsightPath(),
            nightFolder = getDataFolder(),
            sirilExePath = getSirilPath(),
            themeId = engine,
            byId = getImagingSystems(),
            flatBlinkBeforeBuild = isEnabled(),
            workingRoot = getWorkingFolder(),
            extraWorkingRoots = getExtraFolders(),
        )
    }

    /**
     * Default settings are stored as null, so a scheme holding only defaults can still count as
     * default and be removed.
     */
    private fun ImagingSystemProcessing.withFlatIntegrationSettings(value: FlatIntegrationSettings): ImagingSystemProcessing =
        copy(flatIntegration = value.takeIf { it != FlatIntegrationSettings.defaults })

    private fun ImagingSystemProcessing.withStackingSettings(value: StackingSettings): ImagingSystemProcessing =
        copy(stacking = value.takeIf { it != StackingSettings.DEFAULT })

    private fun ImagingSystemProcessing.withSystemNote(note: String?): ImagingSystemProcessing = copy(downloadFolder = note)

    private fun ImagingSystemProcessing.withCalibrationEnabled(enabled: Boolean): ImagingSystemProcessing =
        copy(deleteAfterImport = enabled)

    private fun ImagingSystemProcessing.withDebayerEnabled(enabled: Boolean): ImagingSystemProcessing =
        copy(keepFlatSubsInPlace = enabled)

    private fun ImagingSystemProcessing.withIntegerResampling(value: Int): ImagingSystemProcessing =
        copy(integerResample = value)

    // Store a non-default value only.
    private fun ImagingSystemProcessing.withCosmeticCorrectionSettings(
        value: CosmeticCorrectionSettings,
    ): ImagingSystemProcessing = copy(cosmeticCorrection = value.takeIf { it != CosmeticCorrectionSettings.DEFAULT })

    /**
     * Copy [source]'s flat integration, stacking, cosmetic correction (merged with this scheme's own block) and
     * integer resampling (1 when the source's is not valid) onto this scheme. Note, toggles, display name and
     * exclusions stay this scheme's.
     */
    private fun ImagingSystemProcessing.mergeSystemSettings(source: ImagingSystemProcessing): ImagingSystemProcessing {
        // The source's block supplies the values with its binning reset to the default, while the
        // defect map is kept from this scheme's own block.
        val cosmetic = (source.cosmeticCorrection ?: CosmeticCorrectionSettings.DEFAULT).withDefaultMap()
            .copyDefectMapFrom(cosmeticCorrection ?: CosmeticCorrectionSettings.DEFAULT)
        return copy(
            flatIntegration = source.flatIntegration,
            stacking = source.stacking,
            cosmeticCorrection = cosmetic.takeIf { it != CosmeticCorrectionSettings.DEFAULT },
            integerResample = source.integerResample.takeIf(ModeResolver::isValidMode) ?: 1,
        )
    }
}
