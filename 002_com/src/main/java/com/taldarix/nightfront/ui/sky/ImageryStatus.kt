package com.taldarix.nightfront.ui.sky

/**
 * Imagery status published after a render and read by the credit line.
 */
internal class ImageryStatus(
    /** Loaded surveys, name → attribution credit key. */
    val credits: Map<String, String>,
    /** The network is off this session. */
    val offline: Boolean,
    /** Tiles were requested and are not here yet. */
    val loading: Boolean,
    /** Triangles drawn from tiles. */
    val triangles: Int,
    /** Tiles refused by the server, or that failed to read. */
    val refusedFiles: Int,
)
