package com.taldarix.nightfront.processing

/**
 * Where a project stands, with the folder name used for it.
 */
enum class FolderState(val folderName: String) {
    /**
     * folderName is the folder name for each state. ACTIVE is also the fallback status.
     */
    ACTIVE("Active"),
    PLANNED("Planned"),
    UNLINKED("Unlinked")
}
