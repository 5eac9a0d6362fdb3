package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.skymap.Angles
import com.taldarix.nightfront.skymap.CatalogTarget
import com.taldarix.nightfront.skymap.ImageHint
import java.nio.file.Path

/**
 * One post row — a mutable per-file session beside the pure
 * [PostRowSeed]. The user may correct a row; that edits only this value,
 * never the file.
 */
class PostRow(
    val path: Path,
    input: CatalogTarget,
) {
    /**
     * Compose state seeded from the constructor argument. A user correction recomposes the row,
     * and buildHint reads it straight away.
     */
    var input: CatalogTarget by mutableStateOf(input)

    /** The row's [AvailabilityFlags], or null while none is known. */
    var solve: AvailabilityFlags? by mutableStateOf(null)

    /** A read or post is in flight for this row. */
    var busy: Boolean by mutableStateOf(false)

    /** Left out of this post; stays visible and recoverable. */
    var held: Boolean by mutableStateOf(false)

    /** The file name minus its extension. */
    val baseName: String
        get() = path.fileName.toString().substringBeforeLast('.')

    /** This row's own hint, built live so a correction takes effect at once. */
    fun buildHint(): ImageHint =
        Angles.hintFor(input, solve?.scaleHintArcsecPx, baseName)
}
