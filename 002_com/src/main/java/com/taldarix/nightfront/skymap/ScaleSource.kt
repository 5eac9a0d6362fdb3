package com.taldarix.nightfront.skymap

/** Where a plate scale came from. */
enum class ScaleSource { TYPED_SCALE, TYPED_OPTICS, SYSTEM, FILE_HEADER, NONE }
