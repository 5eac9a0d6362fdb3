package com.taldarix.nightfront.ui

/** The kind of a timeline segment: what covers its slots, or why they stay open. */
typealias SegmentKind = GapKind
