package com.taldarix.nightfront.app

import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.skymap.SkyImageryPreferences
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed for the EncodeDefault annotations below, which are experimental in
 * kotlinx.serialization. Every property has a default, so stored data that lacks a key decodes to
 * that default. A new property therefore needs a default, or older saved preferences would fail to
 * decode. Fields marked NEVER are left out when encoded while they equal their defaults; the rest
 * follow the encoder's own setting. activeFileIndex is not checked against openFiles: an empty
 * list with index 0 is a valid state.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AppPreferencesData(
    val openFiles: List<String> = emptyList(),
    val activeFileIndex: Int = 0,
    val recentFiles: List<String> = emptyList(),
    val lastConfigDir: String? = null,
    val lastExportDir: String? = null,
    val lastHorizonDir: String? = null,
    val diagnosticsExpanded: Boolean = false,
    val pixinsightExePath: String? = null,
    val projectsRootPath: String? = null,
    val flatIntegration: FlatIntegrationSettings? = null,
    val sirilExePath: String? = null,
    val workingRootPath: String? = null,
    val workingRootHistory: List<String> = emptyList(),
    val calibrationEngine: String? = null,
    // Offer a flat Blink pass before building. Defaults on.
    val offerFlatBlinkBeforeBuild: Boolean = true,
    // Blink grouping: by filter when true. Defaults to true.
    val blinkGroupByFilter: Boolean = true,
    // Stacking configuration; null when not set.
    val stacking: StackingSettings? = null,
    // Per-imaging-system processing configuration, keyed by imaging system.
    val processingBySystem: Map<String, ImagingSystemProcessing> = emptyMap(),
    // One-shot flag recording that the processing settings have been migrated.
    val processingMigrated: Boolean = false,
    // Main-window geometry; null when unknown.
    val windowMaximized: Boolean = false,
    val windowX: Int? = null,
    val windowY: Int? = null,
    val windowWidth: Int? = null,
    val windowHeight: Int? = null,
    // Remote server preferences, keyed by host.
    val remoteServerByHost: Map<String, RemoteServerPreferences> = emptyMap(),
    // Paired remote peers.
    val remotePeers: List<RemotePeerPreferences> = emptyList(),
    // The fields below are never written out while they hold their defaults.
    // Notification settings; null until configured.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val notifications: NotificationPreferences? = null,
    // Last-used NINA logs folder per imaging system.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ninaLogsBySystem: Map<String, NinaLogsFolderPreferences> = emptyMap(),
    // Chosen UI theme id; null when not set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val uiTheme: String? = null,
    // Explicit ASTAP executable path; null when not set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val astapExePath: String? = null,
    // astrometry.net solver preferences.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val astrometryNet: AstrometryNetPreferences? = null,
    // Sky gallery folder; null when not set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val skyGalleryDir: String? = null,
    // Sky imagery preferences; null when not set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val skyImagery: SkyImageryPreferences? = null,
    // Folder for the NINA sky cache; null when not set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val ninaSkyCacheDir: String? = null,
)
