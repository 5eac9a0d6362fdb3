/*
 * Holds fixed message text about Orbitals; one function fills a target name into the
 * priority-conflict explanation.
 */
package com.taldarix.nightfront.export

/** Messages shown about Orbitals. */
object OrbitalsMessages {

    fun priorityConflict(nfName: String): String =
        "only one Orbitals container runs per night unless the NINA plugin finds an Orbitals at or above " +
            "the version it requires for the fix to Orbitals' bug #9/#10 and that fix is confirmed, and " +
            "$nfName ranks higher in the priority order"
}
