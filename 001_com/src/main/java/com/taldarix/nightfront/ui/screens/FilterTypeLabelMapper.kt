package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.model.FilterType

/** Maps a filter type to its label text. */
private object FilterTypeLabelMapper : (FilterType) -> CharSequence {
    override fun invoke(type: FilterType): CharSequence {
        return asCharSequence(type.name)
    }

    /**
     * A String already is a CharSequence, so this only widens the type.
     */
    private fun asCharSequence(label: String): CharSequence = label
}
