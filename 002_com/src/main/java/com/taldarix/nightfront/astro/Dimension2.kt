package com.taldarix.nightfront.astro

/** A side of a rectangular field: its width or its height. */
enum class Dimension2 { WIDTH, HEIGHT }
