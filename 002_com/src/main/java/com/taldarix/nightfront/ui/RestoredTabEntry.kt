/*
 * Holds one restored tab's path, its position and an optional launch index.
 */
package com.taldarix.nightfront.ui

data class RestoredTabEntry(val path: String, val launchIndex: Int?, val position: Int)
