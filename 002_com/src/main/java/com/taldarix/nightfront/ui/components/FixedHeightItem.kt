package com.taldarix.nightfront.ui.components

/** A row at a fixed height. */
class FixedHeightItem(override val height: Float) : RowItem
