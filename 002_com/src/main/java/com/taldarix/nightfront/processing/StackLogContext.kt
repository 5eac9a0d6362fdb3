/*
 * Groups the folders, engine, destination, run directory, versions, settings summary and narrative
 * lines of one run as read-only fields.
 */
package com.taldarix.nightfront.processing

/**
 * Only engineExe and serverAppVersion may be null.
 */
data class StackLogContext(
    val projectFolder: String,
    val rigFolder: String,
    val engine: String,
    val engineExe: String?,
    val destination: String,
    val runDir: String,
    val runDirLabel: String,
    val appVersion: String,
    val serverAppVersion: String?,
    val settingsSummary: List<String>,
    val narrative: List<String>,
)
