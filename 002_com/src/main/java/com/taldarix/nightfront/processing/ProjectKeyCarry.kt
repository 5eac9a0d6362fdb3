/*
 * Pairs a ProcessingIndex with a map of carried string values.
 */
package com.taldarix.nightfront.processing

data class ProjectKeyCarry(
    val index: ProcessingIndex,
    val carried: Map<String, String>,
)
