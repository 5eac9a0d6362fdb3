package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.RemotePeerPreferences

// Mapping helpers between RemotePeerPreferences and RemotePeer.

fun RemotePeerPreferences.toPeer(): RemotePeer =
    RemotePeer(id = id, name = name, host = host, port = port, token = token)

/**
 * Copies every field unchanged, so toPeer and toPreferences round-trip exactly.
 */
fun RemotePeer.toPreferences(): RemotePeerPreferences =
    RemotePeerPreferences(id = id, name = name, host = host, port = port, token = token)

/** The peers with a leading null entry. */
fun List<RemotePeer>.toPeerList(): List<RemotePeer?> = listOf<RemotePeer?>(null) + this
