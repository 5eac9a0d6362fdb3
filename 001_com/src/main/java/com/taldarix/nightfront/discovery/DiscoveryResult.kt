/*
 * Bundles a candidate list with its report so both travel as one value.
 */
package com.taldarix.nightfront.discovery

data class DiscoveryResult(
    val candidates: List<Candidate>,
    val report: CatalogItem,
)
