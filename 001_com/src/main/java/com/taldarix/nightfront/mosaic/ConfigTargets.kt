package com.taldarix.nightfront.mosaic

/** One open imaging-system config: its one class is [com.taldarix.nightfront.ui.AnalysisState]. */
typealias ConfigTargets = com.taldarix.nightfront.ui.AnalysisState
