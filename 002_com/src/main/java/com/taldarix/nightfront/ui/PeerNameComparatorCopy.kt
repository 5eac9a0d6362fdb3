/*
 * Sorts tree-store peers by name, ignoring case, the same way PeerNameComparator does.
 */
package com.taldarix.nightfront.ui

import java.util.Locale

internal class PeerNameComparatorCopy : Comparator<PeerAdoption.Peer> {
    override fun compare(a: PeerAdoption.Peer, b: PeerAdoption.Peer): Int =
        a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
}
