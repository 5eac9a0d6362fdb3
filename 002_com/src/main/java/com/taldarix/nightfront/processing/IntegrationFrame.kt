/*
 * Pairs a registered frame path with optional drizzle and normalization paths.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

data class IntegrationFrame(
    val registered: Path,
    val drizzleData: Path? = null,
    val normalizationData: Path? = null
)
