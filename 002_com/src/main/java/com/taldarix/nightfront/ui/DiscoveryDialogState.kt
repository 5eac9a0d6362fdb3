package com.taldarix.nightfront.ui

import com.taldarix.nightfront.discovery.CandidateSource

/**
 * The state behind the candidate-source discovery dialog: the discovery
 * result to show and the callback that dismisses the dialog.
 */
internal class DiscoveryDialogState(
    val discoveryResult: CandidateSource,
    val onDismiss: () -> Unit,
)
