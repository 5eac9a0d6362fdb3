/*
 * Bundles two optional frame paths with a Viewport, a StretchMode and a scale.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.StretchMode
import java.nio.file.Path

class FramePair(val referencePath: Path?, val targetPath: Path?, val options: Viewport, val job: StretchMode, val scale: Float)
