package com.taldarix.nightfront.astro

/**
 * How the sky is flattened onto the plot.
 */
enum class Projection {
    /** Stereographic: conformal, so angles are preserved. */
    STEREOGRAPHIC,

    /** Gnomonic: straight great circles. */
    GNOMONIC,
    /**
     * Terminates the entries so members can follow.
     */
    ;

    internal fun project(
        raDeg: Double,
        decDeg: Double,
        ra0Deg: Double,
        dec0Deg: Double,
    ): Pair<Double, Double>? =
        when (this) {
            // A null from the projection function is passed straight through.
            STEREOGRAPHIC -> stereographicProject(raDeg, decDeg, ra0Deg, dec0Deg)
            GNOMONIC -> gnomonicProject(raDeg, decDeg, ra0Deg, dec0Deg)
        }

    internal fun deproject(xi: Double, eta: Double, ra0Deg: Double, dec0Deg: Double): Pair<Double, Double> =
        when (this) {
            STEREOGRAPHIC -> applyOffset(xi, eta, ra0Deg, dec0Deg)
            GNOMONIC -> azimuthalEquidistantDeproject(xi, eta, ra0Deg, dec0Deg)
        }

    companion object {
        /**
         * Same instance as STEREOGRAPHIC, so equality checks against either agree.
         */
        val GENERATED: Projection = STEREOGRAPHIC
    }
}
