/*
 * Holds a row's index, offset and size as one value, compared field by field.
 */
package com.taldarix.nightfront.ui.components

data class RowBounds(val index: Int, val offset: Int, val size: Int)
