package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.AppPreferencesData
import com.taldarix.nightfront.skymap.AstapStatus

/**
 * Detect ASTAP from a snapshot of the preference data, using its
 * configured executable path.
 */
internal fun detectAstapStatus(data: AppPreferencesData): AstapStatus =
    AstapStatus.detect(data.astapExePath)
