package com.taldarix.nightfront.ui

/** The name the analysis controller, the discovery checks and the field formatter give the tab's config. */
typealias ConfigTargetList = AnalysisState
