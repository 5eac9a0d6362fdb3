package com.taldarix.nightfront.ui

/**
 * Why an expected configuration is not loaded.
 */
enum class ConfigLoadState {
    /**
     * Loading is listed as a reason because the configuration is not open yet while it loads.
     */
    Loading,

    NotFound,

    Unreadable,

    NotAConfig,
}
