package com.taldarix.nightfront.skymap

/** Sky map pointer modes. */
enum class PointerMode { MOVE, PIN }
