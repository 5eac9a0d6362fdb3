package com.taldarix.nightfront.ui

/** The tab's config with its target list: the tab's [AnalysisState], under the name its helpers give it. */
typealias ConfigTargetList = AnalysisState
