package com.taldarix.nightfront.remote

/**
 * The seam the remote panel drives dispatch and describes its run through.
 * An object expression over this interface can serve as a test double.
 */
public interface RemoteHook {
    /**
     * The description line for a prepared dispatch, or null when there is nothing to
     * describe.
     *
     * @param dispatch the prepared state to describe.
     */
    public fun describe(dispatch: PreparedDispatch): String?

    /**
     * One captured lifecycle receipt. The default records nothing.
     */
    public fun onEvent(receipt: RemoteJobReceipt) {}

    /**
     * Called when a run starts. The default does nothing.
     */
    public fun onStart() {}

    /**
     * The set of ignored field names. The default ignores nothing.
     */
    public fun ignoredFields(): Set<String> = emptySet()

    /**
     * Called when a dispatched run ends. The default does nothing.
     */
    public fun onStop() {}

    /**
     * Called once the peer has dropped its copy of a recorded job. The default does nothing.
     */
    public fun onAcknowledged() {}

    /**
     * Only describe must be overridden; every other member keeps its interface default, so this
     * hook records nothing and ignores nothing.
     */
    public companion object Defaults {
        /** The hook when none is wired: describes nothing. */
        public val noop: RemoteHook = object : RemoteHook {
            // Null means no description line is produced for any prepared dispatch.
            override fun describe(dispatch: PreparedDispatch): String? = null
        }
    }
}
