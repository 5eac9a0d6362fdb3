package com.taldarix.nightfront.ui

/**
 * Key identifying either a project folder or a target group.
 */
sealed interface FolderKey {
    /**
     * These are data classes, so two keys with the same path or group compare equal.
     */
    data class Project(val folderPath: String) : FolderKey

    data class Target(val groupKey: String) : FolderKey
}
