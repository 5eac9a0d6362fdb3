package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.Angles
import com.taldarix.nightfront.skymap.ImageHint
import com.taldarix.nightfront.skymap.SolveRoute
import java.util.Locale

/**
 * Sky Map "post to gallery": the user-facing copy and table layout of the
 * post sheet, plus the duplicate check across its rows.
 */
object PostMessages {

    /** The scale caption's help text. */
    val scaleHelp: String =
        "Image scale is how much sky one pixel covers, in arcseconds per pixel (″/px). It is " +
            "the one number the solver can't do without. If you don't know it, enter your " +
            "focal length in millimeters and your camera's pixel size in micrometers instead. " +
            "NightFront works out the scale as 206.265 × pixel size ÷ focal length. Multiply " +
            "the pixel size by any binning, and divide by any drizzle factor."

    /** The review table's six facts plus the state column. */
    val columnHeaders = listOf(
        "File", "Title", "Object (for position)", "Rig",
        "Image scale", "Captured", "Will place by",
    )

    /**
     * One width per entry of columnHeaders, in the same order; the seven widths add up to 1280.
     */
    val columnWidths = listOf(190, 190, 190, 170, 190, 130, 220)

    val columnsTotalWidth: Int = columnWidths.sum()

    /** Horizontal padding + the gutter for the table's vertical scrollbar. */
    const val tableSideGutter = 16 + 32

    /** The widest this sheet ever wants to be. */
    val tableMaxWidth: Int = columnsTotalWidth + 32 + tableSideGutter

    /** The narrowest the open sheet may be. */
    const val minimumTableWidth = 640

    /**
     * Null means no width is known yet, so the widest size is used. Otherwise the width is held
     * between 640 and tableMaxWidth (1280 + 32 + 48 = 1360). For example, 500 becomes 640 and 2000
     * becomes 1360.
     */
    fun clampWidth(width: Int?): Int =
        if (width == null) tableMaxWidth else kotlin.math.min(tableMaxWidth, maxOf(minimumTableWidth, width))

    /** The tallest the open sheet may be. */
    const val maxSheetHeight = 820

    const val minimumSheetHeight = 480

    /**
     * Null gives the tallest sheet. Otherwise the height is held between 480 and 820.
     */
    fun clampHeight(height: Int?): Int =
        if (height == null) maxSheetHeight else kotlin.math.min(maxSheetHeight, maxOf(minimumSheetHeight, height))

    /** The confirm question for an online plate solve; it solves only if
     *  local ASTAP comes up empty. */
    fun solveOnlineQuestion(name: String): String =
        "Solve \"$name\" online if ASTAP can't?"

    /**
     * The notice for an online solve, listing the hints the upload would
     * send along.
     */
    fun uploadNotice(hint: ImageHint): String {
        // There are at most two entries: the scale, then one position. The header position is
        // added only when there is no explicit position.
        val details = buildList {
            hint.scaleHint.arcsecPerPixel?.let { add("its scale hint (${Angles.formatScale(it)}″/px)") }
            hint.position?.let { add("its position hint (near $it)") }
            if (hint.position == null && hint.fileHeader != null) {
                add("its position hint (from the file's header)")
            }
        }
        // With no hints the sentence ends at "astrometry.net". With two, it reads "with its scale
        // hint (...) and its position hint (...)".
        val suffix = if (details.isEmpty()) "" else ", with ${details.joinToString(" and ")}"
        return "If ASTAP can't place this image, NightFront will upload a 2000-pixel version " +
            "of its gallery copy to astrometry.net$suffix. Your original is never uploaded. " +
            "Solving usually takes one to five minutes, in the background.\n\n" +
            "NightFront asks every time. There is no \"always\" setting."
    }

    /** The post button's label for [count] images. */
    fun postButtonLabel(count: Int): String = when (count) {
        // Zero gives the bare label, with no count.
        0 -> "Post"
        1 -> "Post 1 image"
        else -> "Post $count images"
    }

    /**
     * The honest line for how an image will be placed, with an optional
     * explanation. Routing is decided from the supplied [hint] and whether a
     * target is named.
     */
    fun describeSolveMode(hint: ImageHint, hasTarget: Boolean): Pair<String, String?> = when (hint.route) {
        SolveRoute.OWN_WCS -> "Its own WCS" to
            "The FITS, XISF or .wcs file beside it carries a plate solution on the same pixel grid. Nothing to ask, no solve needed."
        SolveRoute.ASTAP -> {
            // An explicit position comes first, then the named target, then the header's RA/Dec.
            val near = hint.position
                ?: if (hasTarget) "the target's position" else "header RA/Dec"
            "ASTAP, near $near" to null
        }
        SolveRoute.NEEDS_SCALE -> "Needs a scale" to
            "ASTAP needs the image scale. Without one, place it by hand after posting."
        SolveRoute.NEEDS_POSITION -> "Needs an object" to
            "ASTAP needs a rough position. Name an object, or place it by hand after posting."
        SolveRoute.NEEDS_BOTH -> "Needs a scale and an object" to
            "Without them no solve runs; place it by hand after posting."
    }

    /** "<name>'s RA, DEC keys" when the user named an object, else the generic
     *  phrase. */
    fun positionKeysLabel(name: String?): String =
        if (name != null) "$name's RA, DEC keys" else "the target's position"

    /** The EXIF-rotation honest note for the post rows. */
    fun exifOrientationNote(orientation: Int): String =
        "EXIF orientation $orientation: your viewer may show this image turned; the map uses the pixels as stored."

    /** The confirm line: width × height · extension · size in MB. */
    fun rowSummary(widthPx: Int, heightPx: Int, sizeBytes: Long, extension: String): String =
        "$widthPx × $heightPx · $extension · ${formatMegabytes(sizeBytes)}"

    /**
     * Locale.ROOT always gives a '.' decimal point. The divisor is binary, so 3,145,728 bytes
     * shows as "3.0 MB".
     */
    private fun formatMegabytes(bytes: Long): String =
        "%.1f MB".format(Locale.ROOT, bytes / 1_048_576.0)

    /**
     * The quiet banner for a sibling file folded in with its primary.
     * [added] true when its dimensions matched; false when another size was
     * ignored.
     */
    fun siblingNote(name: String, added: Boolean): String =
        if (added) "+ $name beside it"
        else "$name beside it is another size, so it is ignored"

    /**
     * The facts the duplicate check compares for one row. Dimensions may be
     * null — treat as compatible then.
     */
    data class RowFacts(val fileName: String, val widthPx: Int?, val heightPx: Int?)

    /**
     * This is case-insensitive and strips only the last extension. "M31.TIF" and "m31.png" both
     * give "m31", while "a.fits.png" gives "a.fits". A name with no dot is kept whole.
     */
    private fun baseNameKey(name: String): String = name.substringBeforeLast('.').lowercase()

    /**
     * A name with no dot gives "".
     */
    private fun extensionKey(name: String): String = name.substringAfterLast('.', "").lowercase()

    /** Same base name, another extension, and equal dimensions when all are known. */
    fun isSameImage(first: RowFacts, second: RowFacts): Boolean {
        if (baseNameKey(first.fileName) != baseNameKey(second.fileName)) return false
        /**
         * The same base and extension is the same file name, so it is not treated as a second
         * copy.
         */
        if (extensionKey(first.fileName) == extensionKey(second.fileName)) return false
        /**
         * If any dimension is unknown, the two rows count as the same image.
         */
        if (first.widthPx == null || first.heightPx == null || second.widthPx == null || second.heightPx == null) return true
        return first.widthPx == second.widthPx && first.heightPx == second.heightPx
    }

    /** One nullable note per row; index i pairs with [rows][i]. */
    fun findDuplicateNotes(rows: List<RowFacts>): List<String?> = rows.mapIndexed { index, row ->
        val others = rows.filterIndexed { otherIndex, other ->
            otherIndex != index && isSameImage(row, other)
        }
        // Every row compares against all the others, which is quadratic. Each row of a pair gets
        // its own note naming the other row.
        if (others.isEmpty()) null else duplicateNote(row, others)
    }

    private fun duplicateNote(row: RowFacts, others: List<RowFacts>): String {
        val names = others.map { it.fileName }
        // This is only called with a non-empty list. ["a.tif", "a.png", "a.jpg"] becomes "a.tif,
        // a.png and a.jpg".
        val list = when (names.size) {
            1 -> names[0]
            else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
        }
        // The row's own extension is included, so a PNG/TIFF pair gets the speed tip on both
        // notes.
        val extensions = (others + row).map { extensionKey(it.fileName) }
        val mentionsPng = extensions.any { it == "png" }
        val mentionsTiff = extensions.any { it == "tif" || it == "tiff" }
        val faster = if (mentionsPng && mentionsTiff) " A TIFF reads faster than a large PNG." else ""
        return "Looks like the same image as $list — post one and Remove the other.$faster"
    }
}
