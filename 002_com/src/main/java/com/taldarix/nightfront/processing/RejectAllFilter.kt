package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Path filter that matches nothing. */
internal class RejectAllFilter : PathFilter {
    /**
     * Always false, so every path is rejected whatever its value.
     */
    override fun matches(path: Path): Boolean = false
}
