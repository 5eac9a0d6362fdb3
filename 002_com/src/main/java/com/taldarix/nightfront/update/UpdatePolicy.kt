package com.taldarix.nightfront.update

import java.net.URI
import java.util.Locale

/**
 * The pure policy half of the manifest-driven auto-update flow: URL/kill-switch resolution, OS
 * classification, installer selection and the skipped-version rule.
 *
 * This object only DECIDES: whether an update is disabled ([isCheckDisabled]), whether a fetched
 * manifest is a version above the running one and not the skipped one ([offerFor]), and which
 * installer matches the host ([selectInstaller]).
 */
object UpdatePolicy {
    /**
     * The update manifest endpoint, read from the `nightfront.update.url` property; the default feed
     * when the property is missing or blank.
     */
    fun manifestUrl(): String =
        System.getProperty("nightfront.update.url")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://downloads.app-vendor.example/latest.json"

    /**
     * The operator kill switch: true when the `nightfront.update.disabled` property is `true`
     * (trimmed, case-insensitive). Default false.
     */
    fun isCheckDisabled(): Boolean =
        System.getProperty("nightfront.update.disabled")?.trim()?.lowercase(Locale.ROOT) == "true"

    /**
     * Classifies [osName] (the `os.name` system property, e.g. "Windows 11", "Mac OS X", "Linux") into
     * the manifest installer `platform`: "windows", "macos", "linux". Matching is case-insensitive on
     * the OS-name prefix / substring and defaults to the running JVM's `os.name`. Returns null for an
     * unrecognised OS. Pure.
     */
    fun detectPlatform(osName: String = System.getProperty("os.name") ?: ""): String? {
        // Locale.ROOT keeps the match locale-independent. Under a Turkish default locale,
        // "WINDOWS" would lowercase with a dotless i and miss "windows".
        val name = osName.lowercase(Locale.ROOT)
        return when {
            name.startsWith("windows") -> "windows"
            // Prefix match: "Mac OS X" becomes "macos". Linux below matches anywhere in the name.
            name.startsWith("mac") -> "macos"
            name.contains("linux") -> "linux"
            else -> null
        }
    }

    /**
     * Picks the manifest installer with an HTTPS url matching the host [platform]
     * ("windows"/"macos"/"linux") by a per-platform kind priority; null when the platform is unknown or
     * nothing matches. On Linux, AppImage is preferred over `.deb` when [appImageFirst] is set. Pure.
     */
    fun selectInstaller(
        release: ManifestRelease,
        platform: String?,
        appImageFirst: Boolean,
    ): ManifestInstaller? {
        // An unknown or null platform returns before any installer is examined.
        val priority =
            when (platform) {
                "linux" -> if (appImageFirst) listOf("appimage", "deb") else listOf("deb", "appimage")
                "macos" -> listOf("dmg")
                "windows" -> listOf("msi")
                else -> return null
            }
        // Non-HTTPS entries are removed first, so the next kind can still win. On Linux with
        // appImageFirst, an http AppImage and an https deb yield the deb.
        val byKind = release.installers.filter { it.platform == platform && isHttpsUrl(it.url) }
        for (kind in priority) {
            // Within one kind, the earliest entry in manifest order wins.
            byKind.firstOrNull { it.kind == kind }?.let { return it }
        }
        return null
    }

    /**
     * Builds an [UpdateOffer] from [manifest], or null when there is no release, a version does not
     * parse, the running [currentVersion] is already at or ahead of the manifest's release, or the
     * manifest's version equals [skipVersion]. The offer carries the version string verbatim, the notes
     * only when they are an HTTPS URL, and the installer from [selectInstaller] (null when none fits).
     * Pure.
     */
    fun offerFor(
        manifest: ManifestDocument?,
        currentVersion: String,
        skipVersion: String?,
        platform: String?,
        appImageFirst: Boolean,
    ): UpdateOffer? {
        val release = manifest?.app ?: return null
        val latest = Version.PARSER.parse(release.version) ?: return null
        val current = Version.PARSER.parse(currentVersion) ?: return null
        // Equal or older releases give no offer.
        if (latest <= current) return null
        // The skip is compared as a parsed Version. A skipVersion that does not parse never
        // matches, because latest is non-null.
        if (skipVersion != null && Version.PARSER.parse(skipVersion) == latest) return null
        val notes = release.notes?.takeIf(::isHttpsUrl)
        // The offer is still made when no installer fits; the installer is then null.
        return UpdateOffer(release.version, notes, selectInstaller(release, platform, appImageFirst))
    }

    /** Whether [url] parses as a URI with the https scheme; false when it does not parse. */
    fun isHttpsUrl(url: String): Boolean =
        runCatching {
            // A relative URI has a null scheme, which gives false. A malformed string throws
            // URISyntaxException, which becomes false.
            URI(url).scheme.equals("https", ignoreCase = true)
        }.getOrDefault(false)
}
