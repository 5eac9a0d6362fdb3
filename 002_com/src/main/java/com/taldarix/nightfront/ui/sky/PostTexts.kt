package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.PostRowPlan
import com.taldarix.nightfront.skymap.WcsStatus
import java.util.Locale

/**
 * Status labels, tips, and the filename duplicate detector for the
 * post window — wording and logic without Compose or IO.
 */
internal object PostTexts {
    /** The image-scale tooltip. */
    val scaleHelp: String =
        "Image scale is how much sky one pixel covers, in arcseconds per pixel (″/px). It is the one number the solver can't do without. If you don't know it, enter your focal length in millimeters and your camera's pixel size in micrometers instead. NightFront works out the scale as 206.265 × pixel size ÷ focal length. Multiply the pixel size by any binning, and divide by any drizzle factor"

    /** The post table's column names. */
    val columnNames: List<String> = listOf(
        "File", "Title", "Object (for position)", "Rig", "Image scale", "Captured", "Will place by"
    )

    /** The header tooltips, parallel to [columnNames]. */
    val columnHints: List<String> = listOf(
        "The image file to post",
        "The name the gallery shows; blank uses the file's name",
        "Blank reads RA/Dec from a file beside the image, else the row needs an object",
        "A label for the filter chips; an imaging system also fills in the scale",
        scaleHelp,
        "The first and last night it was captured",
        "How NightFront will place it on the map"
    )

    /** Per-column widths, parallel to [columnNames]. */
    val columnWidths: List<Int> = listOf(
        190, 130, 190, 170, 230, 150, 220
    )

    private val totalWidth = columnWidths.sum()
    /**
     * The columns sum to 1280, so the default is 1280 + 32 + 48 = 1360. widthFor(500) gives 640
     * and widthFor(2000) gives 1360.
     */
    private val defaultWidth = totalWidth + 32 + 48

    /** The window's width: the given width clamped to 640..default, default when none. */
    fun widthFor(imageWidth: Int?): Int =
        if (imageWidth == null) defaultWidth else minOf(defaultWidth, maxOf(640, imageWidth))

    /** The window's height: the given height clamped to 480..820, 820 when none. */
    fun heightFor(imageHeight: Int?): Int =
        if (imageHeight == null) 820 else minOf(820, maxOf(480, imageHeight))

    fun solvePrompt(name: String): String =
        "Solve \"$name\" online if ASTAP can't?"

    /**
     * The consent dialog's upload paragraph, naming the hints the
     * uploaded preview will carry.
     */
    fun uploadNote(m: PostRowPlan): String {
        val hints = mutableListOf<String>()
        // The scale hint comes first, then at most one position hint. Typed RA/Dec outranks the
        // object name.
        m.scale.arcsecPerPx?.let { hints += "its scale hint (${FrameMetadataParser.formatNumber(it)}″/px)" }
        if (m.positionTyped) hints += "its position hint (your RA/Dec)"
        else m.objectName?.let { hints += "its position hint (near $it)" }
        // Header RA/Dec counts only when nothing typed or named gives a position.
        if (m.objectName == null && !m.positionTyped && m.headerPosition != null) {
            hints += "its position hint (from the file's header)"
        }
        // With both hints the clause reads ", with its scale hint (…″/px) and its position hint
        // (near X)". With no hints the whole clause is dropped.
        return "If ASTAP (and PixInsight, when set up) can't place it, " +
            "uploads a 2000-pixel version of its gallery copy to " +
            "astrometry.net" +
            (if (hints.isEmpty()) "" else ", with ${hints.joinToString(" and ")}") +
            "; your original is never uploaded. Takes 1–5 minutes, in " +
            "the background. NightFront asks every time."
    }

    /** Post button wording — singular "image", plural "images". */
    fun postLabel(batch: Int): String = when (batch) {
        // Zero rows keeps the bare verb rather than reading "Post 0 images".
        0 -> "Post"
        1 -> "Post 1 image"
        else -> "Post $batch images"
    }

    /**
     * The Placement column's text and, where there is one, the
     * one-line explanation for the status dot's tooltip.
     */
    fun solveStatus(m: PostRowPlan, forTarget: Boolean): Pair<String, String?> = when (m.willPlaceBy) {
        // This when has no else, so a new WcsStatus value won't compile until it gets wording
        // here.
        WcsStatus.OWN_WCS -> "Its own WCS" to
            "The file beside it carries a plate solution on this pixel grid: no solve needed."
        // The position source goes in priority order: typed RA/Dec, then the named object, then
        // the target when forTarget, else the file header.
        WcsStatus.ASTAP -> "ASTAP, near " + when {
            m.positionTyped -> "the typed RA/Dec"
            m.objectName != null -> m.objectName
            forTarget -> "the target's position"
            else -> "header RA/Dec"
        } to null
        WcsStatus.NEEDS_SCALE -> "Needs a scale" to
            "Without one, place it by hand after posting."
        WcsStatus.NEEDS_POSITION -> "Needs an object" to
            "Name one, type its RA/Dec, or place it by hand after posting."
        WcsStatus.NEEDS_BOTH -> "Needs a scale and an object" to
            "Without them no solve runs; place it by hand after posting."
    }

    /**
     * The solve notice's position clause: whose RA/Dec keys the
     * solver searches near, or the target's position when no title
     * is given.
     */
    fun keysLabel(targetTitle: String?): String =
        if (targetTitle != null) "${targetTitle}'s RA, DEC keys"
        else "the target's position"

    /**
     * The row's note for an EXIF orientation: the map places the file
     * by stored pixels.
     */
    fun exifNote(orientation: Int): String =
        "EXIF orientation $orientation: your viewer may show this " +
            "image turned; the map uses the pixels as stored."

    /** The row's dims line: pixel size, the given verdict, and the file size. */
    fun sizeLine(width: Int, height: Int, bytes: Long, verdict: String): String =
        "$width × $height · $verdict · ${formatMegabytes(bytes)}"

    /**
     * This divides by 1,048,576 (2^20), so 5,242,880 bytes prints "5.0 MB". Locale.ROOT keeps the
     * decimal point a dot in every locale.
     */
    private fun formatMegabytes(bytes: Long): String =
        String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

    /**
     * The row's companion chip text: the companion's extension with
     * whether it is linked or ignored.
     */
    /** The row's note for a position it already has: the file beside it that gave it, else the target's. */
    fun fileSourceNote(fileName: String?): String =
        if (fileName != null) "RA/Dec from $fileName" else "the target's position"

    fun companionNote(kind: String, linked: Boolean): String =
        if (linked) "+ $kind beside it"
        else "$kind beside it is another size, so it is ignored"

    /** A row's comparable file facts — the duplicate finder's inputs. */
    data class RowFacts(val fileName: String, val widthPx: Int?, val heightPx: Int?)

    /**
     * A name with no dot keeps its whole name: "M31" gives base "m31" and extension "". Only the
     * last dot splits, so "a.tar.gz" gives base "a.tar".
     */
    private fun baseNameLower(fileName: String): String = fileName.substringBeforeLast('.').lowercase()

    private fun extensionLower(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()

    /**
     * Two rows are the same image in different formats when their
     * file names differ only by extension and their pixels match
     * (or a size is unknown). Identical names are not reformats.
     */
    fun isSameImage(a: RowFacts, b: RowFacts): Boolean {
        /**
         * Case is ignored, so "M31.PNG" and "m31.tif" share a base.
         */
        if (baseNameLower(a.fileName) != baseNameLower(b.fileName)) return false
        /**
         * A matching base and extension means the same name, which is never a reformat, even when
         * the sizes match.
         */
        if (extensionLower(a.fileName) == extensionLower(b.fileName)) return false
        /**
         * Any unknown dimension counts as a match, so an unread size never hides a duplicate.
         */
        return a.widthPx == null || a.heightPx == null || b.widthPx == null || b.heightPx == null ||
            (a.widthPx == b.widthPx && a.heightPx == b.heightPx)
    }

    /** One note per row naming the other rows it is a format-duplicate of; null when it has none. */
    fun findDuplicates(rows: List<RowFacts>): List<String?> = rows.mapIndexed { i, a ->
        rows.filterIndexed { j, b -> j != i && isSameImage(a, b) }
            .takeIf { it.isNotEmpty() }
            ?.let { duplicateNote(a, it) }
    }

    /**
     * findDuplicates only calls this with a non-empty list, so names is never empty.
     */
    private fun duplicateNote(a: RowFacts, duplicates: List<RowFacts>): String {
        val names = duplicates.map { it.fileName }
        // Three names read "a.png, b.tif and c.jpg". There is no Oxford comma.
        val others = when (names.size) {
            1 -> names[0]
            else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
        }
        // Suggest TIFF when the group holds both a PNG and a TIFF.
        val pngFloating = (duplicates + a).let { rows ->
            val formats = rows.map { extensionLower(it.fileName) }
            "png" in formats && ("tif" in formats || "tiff" in formats)
        }
        return "Looks like the same image as $others — post one and Remove the " +
            "other." +
            if (pngFloating) " A TIFF reads faster than a large PNG." else ""
    }
}
