package com.taldarix.nightfront.remote

/**
 * Summary text of a remote run, with a flag telling whether it reports an error.
 */
data class RemoteRunSummary(val text: String, val isError: Boolean)
