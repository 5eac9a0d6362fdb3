package com.taldarix.nightfront.processing

/** Holds an optional string value. */
interface ValueHolder {
    fun getValue(): String?

    fun setValue(value: String)

    companion object Defaults {
        /** Holder that always reads null and ignores writes. */
        val nullHolder: com.taldarix.nightfront.processing.ValueHolder =
            object : com.taldarix.nightfront.processing.ValueHolder {
                override fun getValue(): String? {
                    return null
                }

                // Writes are discarded, so a later getValue still returns null.
                override fun setValue(value: String) {
                    // Do nothing
                }
            }
    }
}
