/*
 * Orders peers by name after lowercasing in the root locale, so "alpha" sorts before "Beta".
 */
package com.taldarix.nightfront.ui

import java.util.Locale

/** Alphabetical peer order, ignoring case. */
internal class PeerNameComparator : Comparator<PeerAdoption.Peer> {
    override fun compare(a: PeerAdoption.Peer, b: PeerAdoption.Peer): Int =
        a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
}
