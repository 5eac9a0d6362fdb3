package com.taldarix.nightfront.processing

/** Returns [this] with [value] added if absent, removed if present. */
internal fun <T> Set<T>.toggle(value: T): Set<T> =
    if (value in this) this - value else this + value
