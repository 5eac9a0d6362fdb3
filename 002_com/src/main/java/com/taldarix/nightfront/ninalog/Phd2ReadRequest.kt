package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate

/**
 * A request to read the PHD2 guide logs in [folder], for [nights] when given.
 */
data class Phd2ReadRequest(
    val folder: Path,
    val nights: Set<LocalDate>?,
)
