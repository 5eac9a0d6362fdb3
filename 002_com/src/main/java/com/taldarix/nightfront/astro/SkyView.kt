package com.taldarix.nightfront.astro

/**
 * The geometric state of the sky map: where it is centred, how wide the field is and how large the canvas is.
 *
 * Screen space and sky space map to one another through a stereographic projection about the view centre.
 */
internal class SkyView private constructor(
    /** Right ascension of the view centre, in degrees. */
    val raDeg: Double,
    /** Declination of the view centre, in degrees. */
    val decDeg: Double,
    /** Angular width of the view, in degrees. */
    val fieldDeg: Double,
    /** Width of the view in pixels. */
    val widthPx: Double,
    /** Height of the view in pixels. */
    val heightPx: Double
) {

    /** Unit vector from Earth's centre towards the view centre. */
    private val dirX: Double
    private val dirY: Double
    private val dirZ: Double

    /** Unit vector pointing north (screen up), perpendicular to the view direction along the meridian. */
    private val eastX: Double
    private val eastY: Double
    private val eastZ: Double

    /**
     * Kotlin runs property initialisers and init blocks in declaration order. The right* and
     * focalPx values below read dir* and east*, so this block must stay above them.
     */
    init {
        val raRad = Math.toRadians(raDeg)
        // Exactly at a pole the trigonometry of ±90° is inexact, so the exact sine and cosine are used there.
        val atPole = decDeg == 90.0 || decDeg == -90.0
        val sinDec = if (atPole) Math.signum(decDeg) else Math.sin(Math.toRadians(decDeg))
        val cosDec = if (atPole) 0.0 else Math.cos(Math.toRadians(decDeg))
        dirX = cosDec * Math.cos(raRad)
        dirY = cosDec * Math.sin(raRad)
        dirZ = sinDec
        // North is the derivative of the direction with respect to declination. At ra 0, dec 0 the
        // direction is (1, 0, 0) and north is (0, 0, 1), so right is (0, −1, 0) and right
        // ascension grows towards screen left.
        eastX = -sinDec * Math.cos(raRad)
        eastY = -sinDec * Math.sin(raRad)
        eastZ = cosDec
    }

    /** Unit vector towards screen right: the cross product of the view direction and the north vector. */
    private val rightX = dirY * eastZ - dirZ * eastY
    private val rightY = dirZ * eastX - dirX * eastZ
    private val rightZ = dirX * eastY - dirY * eastX

    /** Projection scale: screen pixels per unit of stereographic distance from the view centre. */
    val focalPx = widthPx / 2.0 / (2.0 * Math.tan(Math.toRadians(fieldDeg) / 4.0))

    /** Screen position of the view centre (widthPx / 2). */
    private val centerX = widthPx / 2.0

    /** Screen position of the view centre (heightPx / 2). */
    private val centerY = heightPx / 2.0

    /** The sky position at the centre of the view. */
    fun position(): RaDec = RaDec(raDeg, decDeg)

    /** Unit vector from Earth's centre towards the view centre. */
    val direction: DoubleArray
        get() = doubleArrayOf(dirX, dirY, dirZ)

    /** Unit vector pointing north, perpendicular to [direction] along the meridian. */
    val upVector: DoubleArray
        get() = doubleArrayOf(eastX, eastY, eastZ)

    /**
     * This view with a new [fieldDegrees], every other property preserved.
     *
     * The field is clamped between 0.01° and the most the viewport can frame. A NaN request falls back to the current
     * field.
     */
    fun withFieldOfView(fieldDegrees: Double): SkyView =
        SkyView(raDeg, decDeg, clampFov(fieldDegrees, widthPx, heightPx, fallback = fieldDeg), widthPx, heightPx)

    /**
     * Project a sky position to a screen point, or null if it is not finite, has a declination outside -90..+90 or lies
     * outside the visible hemisphere (90° or more from the view centre).
     */
    fun project(ra: Double, dec: Double): ScreenPoint? {
        // `!(abs <= MAX_VALUE)` is true for NaN as well as for ±infinity, so this one test rejects
        // both.
        if (!(Math.abs(ra) <= Double.MAX_VALUE) || !(Math.abs(dec) <= Double.MAX_VALUE) || dec < -90.0 || dec > 90.0) {
            return null
        }
        val ra = Math.toRadians(ra)
        val dec = Math.toRadians(dec)
        val ux = Math.cos(dec) * Math.cos(ra)
        val uy = Math.cos(dec) * Math.sin(ra)
        val uz = Math.sin(dec)
        return projectVector(ux, uy, uz)
    }

    /**
     * Project the unit vector ([ux], [uy], [uz]) through the stereographic projection, or null when it points behind
     * the viewpoint.
     */
    fun projectVector(ux: Double, uy: Double, uz: Double): ScreenPoint? {
        val cosAng = ux * dirX + uy * dirY + uz * dirZ
        // Points at or beyond 90° from the centre are dropped, which keeps the map to the front
        // hemisphere. The negated form also drops a NaN cosine.
        if (!(cosAng > 1e-9)) return null
        // An angle θ from the centre lies 2·tan(θ/2) = 2·sinθ/(1 + cosθ) units out. focalPx puts
        // half the field on the canvas edge: with fieldDeg 90 and widthPx 1000, focalPx = 500 /
        // (2·tan 22.5°) ≈ 603.6, so a point 45° off centre lands 500 px away.
        val scale = 2.0 / (1.0 + cosAng)
        val px = scale * (ux * rightX + uy * rightY + uz * rightZ)
        val py = scale * (ux * eastX + uy * eastY + uz * eastZ)
        // Screen y grows downward, so the north component is subtracted.
        return ScreenPoint(centerX + px * focalPx, centerY - py * focalPx)
    }

    /**
     * Projects a batch of unit vectors into caller-owned buffers, with the same arithmetic as [projectVector] per
     * point. Points behind the viewpoint get the position (0, 0) and a false visibility flag.
     *
     * @param xyz the unit vectors, x and y and z interleaved
     * @param xy  output screen positions, x and y interleaved; at least two entries per point
     * @param visible  output visibility flags; at least one per point
     * @throws IllegalArgumentException when [xy] or [visible] is too small for the points
     */
    fun projectBatch(xyz: DoubleArray, xy: FloatArray, visible: BooleanArray) {
        // One or two trailing values that don't make a full vector are ignored.
        val count = xyz.size / 3
        require(xy.size >= 2 * count && visible.size >= count) { "Output arrays are too small" }
        for (i in 0..<count) {
            val ux = xyz[3 * i]
            val uy = xyz[3 * i + 1]
            val uz = xyz[3 * i + 2]
            val cosAng = ux * dirX + uy * dirY + uz * dirZ
            if (!(cosAng > 1e-9)) {
                visible[i] = false
                // Hidden points are zeroed so the buffers never keep a stale position from an
                // earlier call.
                xy[2 * i] = 0f
                xy[2 * i + 1] = 0f
                continue
            }
            val scale = 2.0 / (1.0 + cosAng)
            val px = scale * (ux * rightX + uy * rightY + uz * rightZ)
            val py = scale * (ux * eastX + uy * eastY + uz * eastZ)
            // The result is narrowed to Float only after the double arithmetic, the same as
            // projectVector.
            xy[2 * i] = (centerX + px * focalPx).toFloat()
            xy[2 * i + 1] = (centerY - py * focalPx).toFloat()
            visible[i] = true
        }
    }

    /**
     * The sky position of a canvas pixel — the inverse of [project] — or null when the pixel lies outside the visible
     * hemisphere.
     */
    fun unproject(x: Double, y: Double): RaDec? =
        pixelToVector(x, y)?.let { (ux, uy, uz) -> vectorToRaDec(ux, uy, uz) }

    /**
     * Pans the view centre to ([ra], [dec]), preserving the field and the canvas size.
     *
     * A declination within a microdegree of a pole snaps to that pole.
     *
     * @throws IllegalArgumentException when the sky position is non-finite or outside -90..+90
     */
    fun centeredAt(ra: Double, dec: Double): SkyView {
        // createClamped does no checking of its own, so validation has to happen here.
        requireSkyPosition(ra, dec)
        return createClamped(ra, dec, fieldDeg, widthPx, heightPx)
    }

    /**
     * Pans the view by the canvas-pixel drag delta ([dx], [dy]) — dx > 0 moves the content right, dy > 0 moves it
     * down — by moving the view centre to the sky point that lay at the opposite offset from it.
     *
     * [fieldDeg] and the canvas size are preserved; a non-finite delta, or one whose target pixel lies outside the
     * visible hemisphere, returns this view unchanged.
     */
    fun panBy(dx: Double, dy: Double): SkyView {
        if (!(Math.abs(dx) <= Double.MAX_VALUE) || !(Math.abs(dy) <= Double.MAX_VALUE)) return this
        // With dx = 10 this picks the sky point 10 px left of centre; making it the centre shifts
        // the content 10 px right.
        val v = pixelToVector(centerX - dx, centerY - dy) ?: return this
        // This is the hemisphere of the current centre. It is 0 on the equator, where no pole can
        // be crossed.
        val poleSign = Math.signum(decDeg)
        // A view centred exactly on a pole has no meridian to follow and pans by its own rule.
        if (decDeg == 90.0 || decDeg == -90.0) return panAtPole(dx, dy, poleSign)
        if (poleSign != 0.0) {
            val pastPole = panOblique(v, poleSign)
            if (pastPole != null) return pastPole
        }
        val target = vectorToRaDec(v[0], v[1], v[2])
        // Same microdegree pole snap as createClamped.
        if (target.dec >= 89.999999) return withCenter(raDeg, 90.0)
        if (target.dec <= -89.999999) return withCenter(raDeg, -90.0)
        return withCenter(target.ra, target.dec)
    }

    /**
     * Pan a pole-centred view: the horizontal drag turns the right ascension, and only a vertical drag away from the
     * pole tilts the centre off it.
     */
    private fun panAtPole(dx: Double, dy: Double, poleSign: Double): SkyView {
        // A drag of half the smaller canvas side turns the right ascension by one radian, about
        // 57.3°.
        val newRa = raDeg + Math.toDegrees(dx / (Math.min(widthPx, heightPx) / 2.0))
        // This inverts d = 2·focalPx·tan(θ/2): a drag of 2·focalPx tilts by 90°. Only a drag away
        // from the pole counts (dy < 0 at the north pole, dy > 0 at the south). The max(0, …)
        // stops a drag towards the pole from tilting.
        val tiltDeg = Math.toDegrees(2.0 * Math.atan(Math.max(0.0, -poleSign * dy) / focalPx / 2.0))
        if (tiltDeg <= 1e-6) return withCenter(newRa, poleSign * 90.0)
        return withCenter(newRa, poleSign * (90.0 - tiltDeg))
    }

    /**
     * Pan a view whose target direction [v] lies beyond the pole on the [poleSign] side, i.e. on the far side of that
     * pole from the current meridian. Returns null when the target is on the near side, leaving the ordinary pan to the
     * caller.
     */
    private fun panOblique(v: DoubleArray, poleSign: Double): SkyView? {
        val raRad = Math.toRadians(raDeg)
        // Components of the target along the current meridian, across it, and towards the pole.
        val alongMeridian = v[0] * Math.cos(raRad) + v[1] * Math.sin(raRad)
        // A negative value means the target lies behind the pole as seen along the current
        // meridian. The negated test also returns null for NaN.
        if (!(alongMeridian < 0.0)) return null
        val acrossMeridian = -v[0] * Math.sin(raRad) + v[1] * Math.cos(raRad)
        val towardPole = poleSign * v[2]
        // Both angles are in radians: how far past the pole the target lies, and how far it leans
        // off the meridian plane.
        val beyondPole = Math.atan2(-alongMeridian, Math.hypot(acrossMeridian, towardPole))
        val offMeridian = Math.atan2(Math.abs(acrossMeridian), towardPole)
        val side = if (acrossMeridian < 0.0) -1.0 else 1.0
        // Below a microdegree off the meridian, the right ascension is kept unchanged.
        val raShift = if (offMeridian > Math.toRadians(1e-6)) Math.toDegrees(Math.atan2(offMeridian, beyondPole)) else 0.0
        val newRa = raDeg + side * raShift
        // When the target leans off the meridian no more than it lies past the pole, the centre
        // lands on the pole itself.
        if (offMeridian <= beyondPole) return withCenter(newRa, poleSign * 90.0)
        val tiltDeg = Math.toDegrees(
            (offMeridian - beyondPole) * Math.sqrt(1.0 + beyondPole / offMeridian * (beyondPole / offMeridian))
        )
        if (tiltDeg <= 1e-6) return withCenter(newRa, poleSign * 90.0)
        return withCenter(newRa, poleSign * (90.0 - tiltDeg))
    }

    /**
     * Re-frames the view for a canvas of [widthPx] x [heightPx].
     *
     * The centre is unchanged; the field is clamped to what the new canvas can frame.
     *
     * @throws IllegalArgumentException when either canvas dimension is not a positive, finite number
     */
    fun resized(widthPx: Double, heightPx: Double): SkyView {
        requireCanvasSize(widthPx, heightPx)
        return SkyView(raDeg, decDeg, clampFov(fieldDeg, widthPx, heightPx, fallback = fieldDeg), widthPx, heightPx)
    }

    /** A view carrying this one's canvas and field but centred at ([ra], [dec]), wrapping the right ascension. */
    private fun withCenter(ra: Double, dec: Double): SkyView = SkyView(
        ra.wrapDegrees(), dec + 0.0, fieldDeg,
        widthPx, heightPx
    )

    /**
     * Convert a canvas pixel to a unit sky direction (inverse stereographic), or null where the pixel is not finite or
     * points behind the viewpoint.
     */
    private fun pixelToVector(x: Double, y: Double): DoubleArray? {
        if (!(Math.abs(x) <= Double.MAX_VALUE) || !(Math.abs(y) <= Double.MAX_VALUE)) return null
        val px = (x - centerX) / focalPx
        val py = (centerY - y) / focalPx
        val r2 = px * px + py * py
        // With r² the squared distance in focal units, cos θ = (4 − r²)/(4 + r²). r = 0 is the
        // centre; r = 2 is 90°, which the next test rejects.
        val cosAng = (4.0 - r2) / (4.0 + r2)
        if (!(cosAng > 1e-9)) return null
        val scale = 4.0 / (4.0 + r2)
        val ux = cosAng * dirX + scale * (px * rightX + py * eastX)
        val uy = cosAng * dirY + scale * (px * rightY + py * eastY)
        val uz = cosAng * dirZ + scale * (px * rightZ + py * eastZ)
        // Renormalised to remove rounding drift in the sum.
        return normalize(ux, uy, uz)
    }

    /**
     * `==` on Double here compares as IEEE: -0.0 equals +0.0, and NaN equals nothing.
     */
    override fun equals(other: Any?): Boolean =
        other is SkyView && raDeg == other.raDeg && decDeg == other.decDeg && fieldDeg == other.fieldDeg && widthPx == other.widthPx && heightPx == other.heightPx

    /**
     * Boxed Doubles hash -0.0 and +0.0 differently, which is why the centre angles are normalised
     * to +0.0 when a view is built.
     */
    override fun hashCode(): Int = listOf(raDeg, decDeg, fieldDeg, widthPx, heightPx).hashCode()

    override fun toString(): String = "SkyView(ra=$raDeg, dec=$decDeg, fieldDeg=$fieldDeg, ${widthPx}x$heightPx)"

    companion object {
        private fun normalize(x: Double, y: Double, z: Double): DoubleArray {
            val d = Math.sqrt(x * x + y * y + z * z)
            return doubleArrayOf(x / d, y / d, z / d)
        }

        private fun vectorToRaDec(x: Double, y: Double, z: Double): RaDec {
            val dec = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)))
            // At a pole x and y are both zero and RA is undefined, so 0 is used. `mod` keeps the
            // angle non-negative.
            val ra = if (Math.hypot(x, y) == 0.0) 0.0 else Math.toDegrees(Math.atan2(y, x)).mod(360.0)
            return RaDec(ra, dec)
        }

        /**
         * Builds a view centred at ([ra], [dec]) with [fieldDeg] clamped for the canvas size; a NaN field becomes the
         * 0.01° minimum.
         *
         * @throws IllegalArgumentException when the sky position or the canvas size is invalid
         */
        fun create(ra: Double, dec: Double, fieldDeg: Double, widthPx: Double, heightPx: Double): SkyView {
            requireSkyPosition(ra, dec)
            requireCanvasSize(widthPx, heightPx)
            // There is no current field to keep, so a NaN field falls to the 0.01° minimum.
            return createClamped(ra, dec, clampFov(fieldDeg, widthPx, heightPx, fallback = 0.01), widthPx, heightPx)
        }

        /**
         * Builds a view from a pre-validated [ra]/[dec] and [fieldDeg], wrapping the right ascension and snapping a
         * declination within a microdegree of a pole to that pole.
         */
        private fun createClamped(ra: Double, dec: Double, fieldDeg: Double, widthPx: Double, heightPx: Double): SkyView {
            val dec = when {
                // 89.9999995 becomes 90.0, so a view this close to a pole gets the exact-pole
                // trigonometry and pan rule.
                dec >= 89.999999 -> 90.0

                dec <= -89.999999 -> -90.0

                else -> dec
            }
            // The `+ 0.0` turns -0.0 into +0.0, which compares equal but hashes differently.
            return SkyView(ra.wrapDegrees(), dec + 0.0, fieldDeg, widthPx, heightPx)
        }

        /** The angle wrapped into [0, 360). */
        private fun Double.wrapDegrees(): Double {
            // `%` keeps the dividend's sign: -30 % 360 = -30, which is lifted to 330 below.
            val wrapped = this % 360.0
            val normalised = if (wrapped != 0.0 && Math.signum(wrapped) != Math.signum(360.0)) wrapped + 360.0 else wrapped
            // Rounding can land exactly on 360 (-1e-14 + 360 gives 360.0), which maps to 0. `+
            // 0.0` turns -0.0 (from -360 % 360) into +0.0.
            return if (normalised >= 360.0) 0.0 else normalised + 0.0
        }

        /**
         * A field-of-view angle clamped between 0.01° and the largest field a viewport of the given size can frame; a NaN
         * angle is replaced by [fallback] first.
         */
        private fun clampFov(
            fieldDeg: Double, widthPx: Double, heightPx: Double, fallback: Double
        ): Double = run {
            // NaN must be replaced first, because coerceIn passes NaN through unchanged. coerceIn
            // also throws when maxField is below 0.01.
            val maxField = FieldLimits.maxFieldDeg(widthPx, heightPx)
            (if (fieldDeg.isNaN()) fallback else fieldDeg).coerceIn(0.01, maxField)
        }

        /** Rejects a non-positive or non-finite canvas size. */
        private fun requireCanvasSize(widthPx: Double, heightPx: Double) {
            // `> 0.0` also rejects NaN, and the MAX_VALUE test rejects infinity.
            require(widthPx > 0.0 && heightPx > 0.0 && Math.abs(widthPx) <= Double.MAX_VALUE && Math.abs(heightPx) <= Double.MAX_VALUE) {
                "Canvas size must be positive and finite"
            }
        }

        /** Rejects a non-finite sky position or a declination outside -90..+90. */
        private fun requireSkyPosition(ra: Double, dec: Double) {
            // `in -90.0..90.0` is false for NaN.
            require(Math.abs(ra) <= Double.MAX_VALUE && Math.abs(dec) <= Double.MAX_VALUE && dec in -90.0..90.0) {
                "Sky position must be finite with Dec in -90..+90"
            }
        }
    }
}
