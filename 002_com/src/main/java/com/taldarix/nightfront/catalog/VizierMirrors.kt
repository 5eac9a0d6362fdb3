/*
 * Holds a fixed list of five VizieR mirror base URLs, each ending with a slash.
 */
package com.taldarix.nightfront.catalog

/** List of VizieR mirror base URLs. */
object VizierMirrors {
    val mirrors: List<String> = listOf(
        "https://vizier.cds.unistra.fr/",
        "https://vizier.cfa.harvard.edu/",
        "https://vizier.iucaa.in/",
        "https://vizier.inasan.ru/",
        "https://vizier.idia.ac.za/"
    )
}
