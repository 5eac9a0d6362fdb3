package com.taldarix.nightfront.processing

/**
 * Everything [ProcessingRunDirs] needs to identify one rig's run folders: the rig id and the
 * current name for new runs, plus earlier names so their run folders keep matching after a rename.
 */
data class RigRunFolders(
    val rigId: String?,
    val rigName: String,
    val legacyNames: List<String> = emptyList(),
) {
    /**
     * An invalid rig id counts as absent, so naming falls back to the sanitized rig name;
     * lowercasing makes ids match regardless of case.
     */
    fun normalizedRigId(): String? = rigId?.takeIf { RigIdentity.isRigId(it) }?.lowercase()

    /** The identity-named folder this rig's new runs are written under. */
    fun folderName(): String = normalizedRigId() ?: ProcessingRunDirs.sanitizeRigId(rigName)

    /** Every run folder name this rig may use: the rig id first, then the current name, then legacy names. */
    fun runFolderNames(): List<String> = (listOf(rigName) + legacyNames)
        .map(ProcessingRunDirs::sanitizeRigId)
        .let { names -> (listOfNotNull(normalizedRigId()) + names).distinct() }
}
