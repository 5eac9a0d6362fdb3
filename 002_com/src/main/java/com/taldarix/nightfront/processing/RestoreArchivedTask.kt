/*
 * Restores one archived folder: it reads the project list from the serving rig's index, then hands
 * it to the restorer, turning any exception into a failed result.
 */
package com.taldarix.nightfront.processing

internal class RestoreArchivedTask(
    private val project: ProjectFolder,
    private val restorer: FolderRestorer,
    private val item: FolderPlanItem.RestoreArchived,
) {
    fun run(): FolderRestorer.RestoreResult {
        // Any input other than Ok, or a null listing, primary or projects, gives an empty list
        // instead of stopping the restore.
        val rigs = Calibration.buildInput(
            Calibration.ServingRigs(project.rig),
            restorer.indexLoader::loadIndex,
        ).let { (it as? Calibration.ProcessingInput.Ok)?.listing?.primary?.projects }.orEmpty()

        return try {
            restorer.restoreArchived(item, rigs)
        } catch (ex: Exception) {
            // Uses the exception's class name when it has no message.
            FolderRestorer.RestoreResult.Failed(item, "Unexpected error: ${ex.message ?: ex.javaClass.simpleName}.")
        }
    }
}
