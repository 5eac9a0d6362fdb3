package com.taldarix.nightfront.app

import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.skymap.SkyImageryPreferences
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Serializable app preferences.
 *
 * Properties marked with [EncodeDefault.Mode.NEVER] are left out of the output
 * whenever they still hold their default value.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AppPreferencesData(
    val openFiles: List<String> = emptyList(),
    val activeFileIndex: Int = 0,
    val recentFiles: List<String> = emptyList(),
    /** Last-used config directory. */
    val lastConfigDir: String? = null,
    /** Last-used export directory. */
    val lastExportDir: String? = null,
    /** Last-used horizon directory (import/export). */
    val lastHorizonDir: String? = null,
    /** Last-used Open/Save-As dialog directory. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lastDialogDir: String? = null,
    /** Diagnostics panel expanded state. */
    val diagnosticsExpanded: Boolean = false,
    /** Path of the PixInsight executable. */
    val pixinsightExePath: String? = null,
    /** Projects root folder, stored as a path string. Null until set. */
    val projectsRootPath: String? = null,
    /** Project-wide flat + integration settings. Null until first set. */
    val flatIntegration: FlatIntegrationSettings? = null,
    /** Path of the Siril command-line executable. */
    val sirilExePath: String? = null,
    /** Working-project folder, stored as a path string. Null until set. */
    val workingRootPath: String? = null,
    /** Recently picked working-project folders. */
    val workingRootHistory: List<String> = emptyList(),
    /** Project-wide calibration engine name. Null until set. */
    val calibrationEngine: String? = null,
    /** When true, offer the flat blink before building (default on). */
    val offerFlatBlinkBeforeBuild: Boolean = true,
    /** When true, blink candidates are grouped by camera filter (default on). */
    val blinkGroupByFilter: Boolean = true,
    /** Project-wide stacking settings. Null until first set. */
    val stacking: StackingSettings? = null,
    // Per-imaging-system processing state, keyed by system identity.
    val processingBySystem: Map<String, ImagingSystemProcessing> = emptyMap(),
    /** True once the legacy per-system state has been folded into [processingBySystem]. */
    val processingMigrated: Boolean = false,
    // Window placement; the bounds stay null until first captured.
    val windowMaximized: Boolean = false,
    val windowX: Int? = null,
    val windowY: Int? = null,
    val windowWidth: Int? = null,
    val windowHeight: Int? = null,
    /** Remote server settings keyed by host. */
    val remoteServerByHost: Map<String, RemoteServerPreferences> = emptyMap(),
    /** Remote peer address book. */
    val remotePeers: List<RemotePeerPreferences> = emptyList(),
    /** Notification channel settings. Null until first set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val notifications: NotificationPreferences? = null,
    /** NINA logs-folder override per imaging system. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ninaLogsBySystem: Map<String, NinaLogsFolderPreferences> = emptyMap(),
    /** UI theme key. Null = the default. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val uiTheme: String? = null,
    /** Planned-targets sort order. Null = the default. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val plannedSort: String? = null,
    /** AAVSO observer code. Null = not configured. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val aavsoObserverCode: String? = null,
    /** VizieR mirror base URL. Null = not set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val vizierMirror: String? = null,
    /** Path to the ASTAP executable. Null = not set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val astapExePath: String? = null,
    /** astrometry.net settings. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val astrometryNet: AstrometryNetPreferences? = null,
    /** Imported sky-gallery folder. Null = not imported. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val skyGalleryDir: String? = null,
    /** Sky imagery settings. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val skyImagery: SkyImageryPreferences? = null,
    /** NINA's image-cache root folder. Null = unset. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ninaSkyCacheDir: String? = null,
    /** Whether to check for updates. Null = the default. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val checkForUpdates: Boolean? = null,
    /** UTC instant of the last update check. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lastUpdateCheckUtc: String? = null,
    /** A release version the user chose to skip. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val skippedUpdateVersion: String? = null
, /** PHD2 log-folder override per imaging system. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val phd2LogsBySystem: Map<String, String> = emptyMap())
