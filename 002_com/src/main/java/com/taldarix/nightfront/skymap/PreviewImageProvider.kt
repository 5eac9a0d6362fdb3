package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage

/** Supplies the images shown by the preview. */
public interface PreviewImageProvider {
    public fun size(): Pair<Int, Int>?

    /** The display image at [index]. */
    public fun image(index: Int): BufferedImage?

    /**
     * The display image at [index], with a callback a provider may use while
     * loading; by default it is ignored and the image is loaded directly.
     */
    public fun image(index: Int, onProgress: () -> Unit): BufferedImage? =
        image(index)

    /**
     * Names the image content for observers; `null` leaves the image
     * anonymous.
     */
    public fun label(): String? = null
}
