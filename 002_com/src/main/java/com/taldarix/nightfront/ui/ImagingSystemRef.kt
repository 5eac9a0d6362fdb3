package com.taldarix.nightfront.ui

/** An imaging-system identity: its optional id and its name. */
data class ImagingSystemRef(val systemId: String?, val systemName: String) {
    /**
     * This is empty, but it lets extension functions be declared on ImagingSystemRef.Companion.
     */
    companion object {
    }
}
