package com.taldarix.nightfront.ui.sky

/**
 * The state of the config file as the sidebar shows it.
 */
enum class ConfigSyncState {
    WRITABLE,
    NO_CAMERA,
    NEVER_SAVED,
    LOADING,
    CHANGED_ON_DISK,
    /** A file that may never be written over. */
    READ_ONLY
}

/** The frame pickers' name for a config's [ConfigSyncState]. */
typealias FrameTabState = ConfigSyncState
