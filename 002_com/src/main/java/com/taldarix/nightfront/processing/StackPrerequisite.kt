package com.taldarix.nightfront.processing

/**
 * The artifacts a stacking stage can need from an earlier stage.
 */
enum class StackPrerequisite(
    /** What must hold for the prerequisite to be met. */
    val describe: String,
) {
    /**
     * values() and each ordinal follow this declaration order, so reordering the entries changes
     * both wherever they are iterated or compared.
     */
    REFERENCE_LIGHT("the measurement pass must have chosen a reference frame"),
    DEBAYERED_REFERENCE("the reference frame must have been demosaiced for the CFA drizzle"),
    REGISTERED_FRAMES("registration must have produced at least one registered frame"),
    REGISTERED_REFERENCE("the reference frame's own registered output must exist"),
    MEASUREMENTS("the measurement pass must have produced per-frame measurements to rank by"),
    NORMALIZATION_REFERENCE("this filter's local-normalization reference must have been built"),
    NORMALIZATION_DATA("local normalization must have produced .xnml sidecars"),
    DRIZZLE_DATA("registration must have written .xdrz sidecars"),
    MASTERS("integration must have produced at least one master"),
    REJECTION_MAPS("integration must have produced a low rejection map"),
}
