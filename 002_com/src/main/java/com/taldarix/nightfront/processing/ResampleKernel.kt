package com.taldarix.nightfront.processing

/**
 * A resampling kernel, with its id and display label.
 */
enum class ResampleKernel(
    val id: String,
    val label: String,
    /** Name of the PJSR constant; null where there is none. */
    val pjsrName: String? = null,
) {
    SQUARE("square", "Square", "Kernel_Square"),
    /**
     * POINT, TURBO and both Lanczos kernels have no PJSR constant, so their pjsrName is null.
     */
    POINT("point", "Point"),
    TURBO("turbo", "Turbo"),
    GAUSSIAN("gaussian", "Gaussian", "Kernel_Gaussian"),
    LANCZOS2("lanczos2", "Lanczos-2"),
    LANCZOS3("lanczos3", "Lanczos-3"),
    ;

    companion object {
        /** Unknown or null ids fall back to the default ([SQUARE]). */
        fun fromId(id: String?): ResampleKernel = entries.firstOrNull { it.id == id } ?: SQUARE
    }
}
