package com.taldarix.nightfront.ui.components

/** A horizontal span: [x] from the left edge, [width] wide. */
class Span(val x: Float, val width: Float)
