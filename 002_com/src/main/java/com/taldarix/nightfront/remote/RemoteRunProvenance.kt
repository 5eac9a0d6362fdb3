package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

// =============================================================
// Run provenance (server-side timestamps)
//
// Carries the SERVER-observed timestamps plus the phone↔server
// skew estimate for a remote run, alongside the phone-observed
// dispatch and ingest times.
// =============================================================
@Serializable
data class RemoteRunProvenance(
    /** Schema version. */
    val version: Int,
    val jobId: String,
    val peer: String,
    val state: String,

    /** Phone wall-clock at dispatch. */
    val dispatchedAt: String,
    /** Server wall-clock at accept, or null if not reported. */
    val acceptedAt: String?,
    /** Server wall-clock when the stack stage began, or null if not reported. */
    val serverStartedAt: String?,
    /** Server wall-clock when the stack stage finished, or null if not reported. */
    val serverFinishedAt: String?,
    /** Phone wall-clock at ingest. */
    val ingestedAt: String,

    /**
     * Whole seconds by which the server clock is ahead (positive)
     * or behind (negative) the phone, or null if unknown.
     */
    val skewSeconds: Long?,

    /** Caveats attached to the run. */
    val notes: List<String>,
)
