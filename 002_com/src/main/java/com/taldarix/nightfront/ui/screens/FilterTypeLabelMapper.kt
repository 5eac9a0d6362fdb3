/*
 * Turns a FilterType into its label() text as a CharSequence, so the object works as a plain
 * function value.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.model.FilterType

private object FilterTypeLabelMapper : (FilterType) -> CharSequence {
    fun asCharSequence(s: String): CharSequence = s

    override fun invoke(type: FilterType): CharSequence = asCharSequence(type.label())
}
