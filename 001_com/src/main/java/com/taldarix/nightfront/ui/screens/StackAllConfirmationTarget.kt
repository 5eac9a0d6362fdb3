/*
 * Immutable value pairing a project name with a destination folder name; equality compares both.
 */
package com.taldarix.nightfront.ui.screens

data class StackAllConfirmationTarget(
    val projectName: String,
    val destinationFolderName: String
)
