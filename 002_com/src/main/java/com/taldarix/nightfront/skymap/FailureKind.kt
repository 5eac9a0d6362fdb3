package com.taldarix.nightfront.skymap

/** Why an image could not be loaded by [ImageFileLoader]. */
enum class FailureKind {
    NOT_FOUND,
    FAILED,
    NO_READER,
    NO_BIGTIFF_READER,
    TILED_BIGTIFF,
    UNSUPPORTED_SAMPLES,
}
