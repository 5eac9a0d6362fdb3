package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Per-project overrides laid over the global [StackingSettings].
 *
 * A null field (or an empty [frameSelectionLimits]) means "defer to global";
 * only the supplied fields override, everything else inherits.
 */
@Serializable
public data class ProjectStackingOverride(
    val drizzle: Boolean? = null,
    val drizzleScale: Double? = null,
    val framing: String? = null,
    val frameSelectionLimits: List<FrameSelectionLimit> = emptyList(),
) {
    /** True when every field defers to the global default. */
    val isEmpty: Boolean
        get() =
            drizzle == null &&
                drizzleScale == null &&
                framing == null &&
                frameSelectionLimits.isEmpty()

    /**
     * Fold this override onto [settings], returning the global settings with
     * the supplied non-null fields and non-empty limits substituted.
     */
    public fun applyTo(settings: StackingSettings): StackingSettings = settings.copy(
        framing = framing ?: settings.framing,
        frameSelectionLimits = frameSelectionLimits
            .ifEmpty { settings.frameSelectionLimits },
        drizzle = drizzle ?: settings.drizzle,
        drizzleScale = drizzleScale ?: settings.drizzleScale,
    )

    public companion object {
        // Every field is null or empty, so isEmpty is true and applyTo returns a copy equal to the
        // settings it was given.
        public val DEFAULT: ProjectStackingOverride = ProjectStackingOverride()
    }
}
