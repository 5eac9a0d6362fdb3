/*
 * Holds a list of text labels together with an omitted count.
 */
package com.taldarix.nightfront.ui.sky

internal class LabelGroup(
    val omitted: Int,
    val labels: List<TextLabel>,
)
