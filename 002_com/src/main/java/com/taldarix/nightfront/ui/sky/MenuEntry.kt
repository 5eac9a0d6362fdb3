/*
 * One menu item: click and long-click callbacks with an optional title, subtitle, icon and tag.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.AnalysisState

internal class MenuEntry(
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val title: String?,
    val subtitle: String?,
    val icon: AnalysisState?,
    val tag: String?,
)
