package com.taldarix.nightfront.remote

/**
 * Callbacks from the remote dispatch plane. Every member but [nameFor]
 * has a no-op default.
 */
interface RemoteHook {
    fun onEvent(peer: DispatchEvent) {}

    /** The default is empty. */
    fun pendingKeys(): Set<String> = emptySet()

    fun onStart() {}

    /**
     * The one member with no default, so every implementation must answer it; null is allowed.
     */
    fun nameFor(peer: PreparedDispatch): String?

    fun onStop() {}

    companion object {
        /** A hook wired to nothing: the defaults, and [nameFor] answers null. */
        val noOp: RemoteHook = object : RemoteHook {
            override fun nameFor(peer: PreparedDispatch): String? = null
        }
    }
}
