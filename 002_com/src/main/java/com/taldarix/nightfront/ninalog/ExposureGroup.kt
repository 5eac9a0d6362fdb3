/*
 * Holds one sequence container's light-frame counts, keyed by target, filter and exposure seconds.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalTime

class ExposureGroup(
	val name: String?,
	val time: LocalTime?,
	val primary: Boolean
)
{
	val exposureCounts = LinkedHashMap<Triple<String?, String?, Double>, Int>()
}
