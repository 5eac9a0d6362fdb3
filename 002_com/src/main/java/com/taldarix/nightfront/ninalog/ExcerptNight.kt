/*
 * Pairs one night's date with the list of file paths for it.
 */
package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate

data class ExcerptNight(val night: LocalDate, val files: List<Path>)
