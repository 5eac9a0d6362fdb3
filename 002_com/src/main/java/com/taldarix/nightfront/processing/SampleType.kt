package com.taldarix.nightfront.processing

// The XISF sample format, and the bytes one sample occupies.
enum class SampleType(val wireName: String, val bytesPerSample: Int) {
    UINT8("UInt8", 1),
    UINT16("UInt16", 2),
    UINT32("UInt32", 4),
    FLOAT32("Float32", 4),
    ;

    companion object {
        /**
         * Matching ignores case, and an unknown name gives null rather than throwing.
         */
        fun fromWireName(name: String): SampleType? =
            entries.firstOrNull { it.wireName.equals(name, ignoreCase = true) }
    }
}
