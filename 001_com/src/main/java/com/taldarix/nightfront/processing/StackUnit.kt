/*
 * Serializable key built from nullable target, binning and filter strings.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable data class StackUnit(val target: String?, val binning: String?, val filterKey: String?)
