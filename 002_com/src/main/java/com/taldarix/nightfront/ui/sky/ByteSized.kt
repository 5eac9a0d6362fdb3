package com.taldarix.nightfront.ui.sky

/** Something that reports a byte count. */
internal sealed interface ByteSized {
    /**
     * Being sealed, every implementer must sit in this package and module.
     */
    val byteCount: Long
}
