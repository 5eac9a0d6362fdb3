package com.taldarix.nightfront.processing

/** Canonical frame kinds. */
enum class FrameKind {
  LIGHT,
  DARK,
  FLAT,
  BIAS,
  /**
   * DARKFLAT is a kind of its own, apart from DARK and FLAT.
   */
  DARKFLAT,
  UNKNOWN,
}
