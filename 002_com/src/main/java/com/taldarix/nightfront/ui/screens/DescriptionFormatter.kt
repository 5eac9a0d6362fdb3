/*
 * Renders a FilterExposure as its filter, a space, then its exposure seconds with an "s" suffix.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.FilterExposure

internal object DescriptionFormatter: (FilterExposure) -> CharSequence {
	override operator fun invoke(f: FilterExposure): String = "${f.filter} ${f.exposureSeconds}s"
}
