package com.taldarix.nightfront.app

import com.taldarix.nightfront.export.ExportSettings
import com.taldarix.nightfront.export.OrbitalsIdentity

/**
 * Thin builder from explicit [SessionConfig] to ExportSettings: orbitalsInstalled is true only when
 * the config says so explicitly, imageScale comes from the optics model, and every target with a
 * target_id and a motion block gets an OrbitalsIdentity keyed by that target_id. The identity
 * carries the trimmed, non-blank orbitalsName (or null) and the kind from [classifyMotion]
 * (comet ⇒ 1, designation-shaped asteroid ⇒ 2, other asteroid ⇒ 3, any other kind ⇒ null).
 */
fun buildPlan(
    config: SessionConfig,
    importerBuildsOrbitals: Boolean = true,
): ExportSettings {
    // Entries without a motion block or a target_id are dropped. When two entries share a
    // target_id, toMap keeps the later one.
    val identities: Map<String, OrbitalsIdentity> =
        config.targets
            .mapNotNull { entry ->
                val motion = entry.motion ?: return@mapNotNull null
                val targetId = entry.targetId ?: return@mapNotNull null
                // Blank or whitespace-only names become null, so "" and "  " both give a null
                // name.
                val name = motion.orbitalsName?.trim()?.takeIf { it.isNotEmpty() }
                targetId to OrbitalsIdentity(name, classifyMotion(motion))
            }.toMap()

    // A missing orbitalsInstalled counts as false. A missing optics block leaves the pixel scale
    // null.
    return ExportSettings(
        orbitalsInstalled = config.orbitalsInstalled ?: false,
        importerBuildsOrbitals = importerBuildsOrbitals,
        pixelScaleArcsecPerPx = config.optics?.toModel()?.imageScale,
        identities = identities,
    )
}

/** Orbitals kind for one motion entry: comet ⇒ 1, designation-shaped asteroid ⇒ 2, other asteroid ⇒ 3, otherwise null. */
fun classifyMotion(config: MotionConfig): Int? =
    when (config.kind) {
        "comet" -> 1
        "asteroid" -> if (config.orbitalsName?.trim()?.matches(DESIGNATION_PATTERN) == true) 2 else 3
        else -> null
    }

/** Designation shape: leading digits, a slash, then at least one more character ("NNNN/..."). */
private val DESIGNATION_PATTERN = Regex("^\\d+/.+$")
