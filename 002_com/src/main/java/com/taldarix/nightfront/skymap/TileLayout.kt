package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * اختيار رقع الذاكرة المؤقّتة التي تغطّي المشهد، ومقاسات جلبها وشبكات زواياها.
 * الرقع الدوّارة لا تُختار بل تُعَدّ.
 */
internal object TileLayout {

    /** أوسع حقلٍ (بالدرجات) تُختار له رقع. */
    private const val MAX_FIELD_DEG: Double = 30.0

    /** مقاسات الرقع المتاحة بالبكسل، تصاعديًّا. */
    val sizes: IntArray = intArrayOf(500, 1000, 2000)

    /**
     * @rotatedSkipped رقعٌ كانت ستُرشَّح لكنّها أُقصيَت لأنّها دوّارة
     * @fieldTooWide   الحقل يتجاوز [MAX_FIELD_DEG] فلم تُختَر رقعٌ أصلاً
     */
    class Selection(
        val tiles: List<FramingCacheReader.Tile>,
        val rotatedSkipped: Int,
        val fieldTooWide: Boolean,
    )

    fun selectTiles(
        view: SkyView,
        entries: List<FramingCacheReader.Tile>,
    ): Selection {
        // A field that is too wide returns at once, so rotatedSkipped is 0 and no tiles are
        // examined.
        if (view.fieldDeg > MAX_FIELD_DEG) return Selection(emptyList(), 0, fieldTooWide = true)

        val center = view.direction
        // The cover radius is capped at 89°.
        val coverRadius = min(HealpixCoverage.fieldOfView(view), Math.toRadians(89.0))
        var skippedRotated = 0
        val candidates = entries
            // رقعٌ بحقلٍ خارج 0.1°–10° تُهمَل
            .filter {
                // Both tile dimensions must fall within 0.1°–10°.
                it.fovWidthDeg in 0.1..10.0 &&
                    it.fovHeightDeg in 0.1..10.0
            }
            .map { frame -> frame to HealpixGrid.angularDistance(center, frame.raDeg.toUnitVector(frame.decDeg)) }
            // الرقعة مرشّحةٌ إن بلغ نصفُ قطرها دائرةَ الحقل
            .filter { (frame, d) ->
                !(d > coverRadius + Math.toRadians(hypot(frame.fovWidthDeg, frame.fovHeightDeg) / 2.0))
            }
            // الدوّارة تُعَدّ ولا تُختار
            .filter { (frame, _) ->
                if (frame.rotationDeg != 0.0) {
                    // This counter relies on List.filter running eagerly. The count is complete
                    // before the Selection is built.
                    skippedRotated++
                    false
                } else {
                    true
                }
            }
            .sortedBy { it.second }
            .map { (frame, _) -> frame }

        return Selection(candidates, skippedRotated, fieldTooWide = false)
    }

    /**
     * أصغر مقاسٍ من [sizes] يبلغ عرضَ الرقعة بالبكسل في المشهد، وإلّا أكبرُها.
     */
    fun sizeFor(view: SkyView, tile: FramingCacheReader.Tile): Int {
        // The tile width is turned into pixels. For example, 1° at focalPx 1000 gives about 17.5
        // px, so the size is 500.
        val radiusPx = Math.toRadians(tile.fovWidthDeg) * view.focalPx
        return sizes.firstOrNull { it >= radiusPx } ?: sizes.last()
    }

    /**
     * عدد خطوات التقسيم: يتضاعف من 4 حتّى 64 ما دامت الخطوة أطول من [OVERLAP_TARGET_PX].
     */
    fun overlapSteps(view: SkyView, tile: FramingCacheReader.Tile): Int {
        val spanPx = Math.toRadians(max(tile.fovWidthDeg, tile.fovHeightDeg)) * view.focalPx
        var steps = 4
        // For example, a 500 px span gives 125, 62.5, 31.25 and then 15.6 px per step, so the
        // count stops at 32.
        while (steps < 64 && spanPx / steps > OVERLAP_TARGET_PX) steps *= 2
        return steps
    }

    /**
     * متّجهات الوحدة لرؤوس شبكة الرقعة من الرتبة [order]، ثلاث قيمٍ لكلّ رأس، تُحسَب بإسقاط
     * الرقعة نفسها بعرض 2000 بكسل.
     */
    fun tileCorners(tile: FramingCacheReader.Tile, order: Int): DoubleArray {
        val mesh = MeshCache.grid(order)
        val scale = 2000.0
        // The height keeps the tile's aspect ratio, so a 2°×1° tile gives 1000 px.
        val takeHeightPx = 2000.0 * tile.fovHeightDeg / tile.fovWidthDeg
        val cornerView = SkyView.create(
            tile.raDeg, tile.decDeg, tile.fovWidthDeg, scale, takeHeightPx,
        )
        val corners = DoubleArray(3 * mesh.vertexCount)
        val count = mesh.vertexCount
        for (i in 0 until count) {
            val corner = cornerView.unproject(
                mesh.uCoords[i] * scale,
                mesh.vCoords[i] * takeHeightPx,
            ) ?: error("a tile corner off its own projection")
            val v = corner.ra.toUnitVector(corner.dec)
            // The output is flat, holding x, y and z for each vertex in turn.
            corners[3 * i] = v[0]
            corners[3 * i + 1] = v[1]
            corners[3 * i + 2] = v[2]
        }
        return corners
    }

    /**
     * إحداثيّات رؤوس الشبكة بالبكسل (x ثمّ y لكلّ رأس) لرقعةٍ بالأبعاد المعطاة.
     */
    fun toFloatCorners(order: Int, scale: Int, takeHeightPx: Int): FloatArray {
        val mesh = MeshCache.grid(order)
        // Even indices hold x and odd indices hold y for vertex k/2.
        return FloatArray(2 * mesh.vertexCount) { k ->
            if (k % 2 == 0) (mesh.uCoords[k / 2] * scale).toFloat()
            else (mesh.vCoords[k / 2] * takeHeightPx).toFloat()
        }
    }

    /** متّجه الوحدة لخطّ الطول (المستقبِل) وخطّ العرض [latDeg] بالدرجات. */
    fun Double.toUnitVector(latDeg: Double): DoubleArray {
        val l = Math.toRadians(this)
        val b = Math.toRadians(latDeg)
        // The receiver is the longitude (RA) in degrees. Cartesian axes: x toward lon 0, z toward
        // lat +90°.
        return doubleArrayOf(cos(b) * cos(l), cos(b) * sin(l), sin(b))
    }

    /** أطول خطوة تقسيمٍ مقبولة بالبكسل. */
    private const val OVERLAP_TARGET_PX: Double = 16.0
}
