/*
 * Turns site latitude/longitude pairs, a profile location name and a computer name into ScrubHints
 * for LogRedactor. Pairs are flattened, values that are not finite are dropped and duplicates are
 * removed. Blank names are left out.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.HostIdentity
import java.net.InetAddress
import kotlin.math.abs

object RedactionRuleBuilder {
    fun buildRules(
        latLonDeg: List<Pair<Double, Double>>,
        profileLocationName: String,
        computerName: String? = localHostName(),
    ): ScrubHints =
        ScrubHints(
            machineNames = setOfNotNull(computerName?.takeIf { it.isNotBlank() }),
            siteCoordinatesDeg = latLonDeg
                .flatMap { listOf(it.first, it.second) }
                .filter { abs(it) <= Double.MAX_VALUE }
                .distinct(),
            literalSecrets = setOfNotNull(
                profileLocationName.trim().takeIf { it.isNotEmpty() },
            ),
        )

    /**
     * Tries HostIdentity first and falls back to the InetAddress host name. Any exception gives
     * null, which leaves no machine-name hint.
     */
    fun localHostName(): String? =
        runCatching { HostIdentity.getComputerName() ?: InetAddress.getLocalHost().hostName }.getOrNull()
}
