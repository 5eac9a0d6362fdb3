package com.taldarix.nightfront.store

/** A mirror document: its header line and its decoded rows. */
data class MirrorDoc<R>(val header: String, val rows: List<R>)
