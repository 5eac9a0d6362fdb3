package com.taldarix.nightfront.ui.screens

/** Target of the stack-all confirmation: the project and its destination folder. */
data class StackAllConfirmationTarget(
    val projectName: String,
    val destinationFolderName: String,
)
