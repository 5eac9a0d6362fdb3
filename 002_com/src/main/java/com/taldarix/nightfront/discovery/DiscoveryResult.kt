package com.taldarix.nightfront.discovery

/** Discovery candidates plus the run's timing and funnel report. */
data class DiscoveryResult(
    val candidates: List<Candidate>,
    val report: DiscoveryReport,
)
