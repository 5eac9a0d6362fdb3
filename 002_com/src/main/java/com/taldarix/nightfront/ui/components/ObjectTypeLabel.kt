package com.taldarix.nightfront.ui.components

import java.util.Locale

// The short label of a SIMBAD object type, as the discovery window's results and the sky map's
// catalog labels show it.
internal fun typeLabel(otype: String): String {
    return when (otype) {
        "*" -> "star"
        "G" -> "galaxy"
        "**" -> "double star"
        "PN" -> "planetary"
        "EmN" -> "emission neb"
        "GCl" -> "globular"
        "HII" -> "HII region"
        "OCl" -> "open cluster"
        "Neb" -> "nebula"
        "RfN" -> "reflection neb"
        "SNR" -> "supernova rem"
        "*Ass" -> "star cloud"
        "Cl+N" -> "cluster + neb"
        "DrkN" -> "dark nebula"
        "Nova" -> "nova"
        "GClus" -> "galaxy cluster"
        "GPair" -> "galaxy pair"
        "GTrpl" -> "galaxy triple"
        "GGroup" -> "galaxy group"
        else -> otype.lowercase(Locale.ROOT)
    }
}
