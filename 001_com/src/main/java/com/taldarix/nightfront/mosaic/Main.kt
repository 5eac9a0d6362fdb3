/*
 * Starts the desktop app. When the arguments ask for a packaging self-check, selfCheck runs that
 * check and the process exits with its code. Otherwise main migrates the old config, starts the
 * error log, imports preferences and starts notifications. It then reopens the last run's files
 * into a Workspace and builds the CatalogRepository before the window opens. The window shows the
 * splash screen first and then the main window, which shares that one workspace and repository.
 */
package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.app.LegacyConfigMigrator
import com.taldarix.nightfront.app.PreferencesImporter
import com.taldarix.nightfront.catalog.CatalogRepository
import com.taldarix.nightfront.processing.XisfReaderCheck
import com.taldarix.nightfront.processing.treestore.TreeStoreSelfTest
import com.taldarix.nightfront.remote.addresses.ProcessingServerCheck
import com.taldarix.nightfront.remote.addresses.ServerCheckRequest
import com.taldarix.nightfront.replication.ReplicationCheck
import com.taldarix.nightfront.skymap.TiffPackagingCheck
import com.taldarix.nightfront.store.PackagingCheck
import com.taldarix.nightfront.ui.NativeDialogCheck
import com.taldarix.nightfront.ui.NotificationService
import com.taldarix.nightfront.ui.SplashScreen
import com.taldarix.nightfront.ui.sky.HorizonLayerCheck
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // This runs before any setup, so a self-check run writes no config, log or window; exitProcess
    // never returns.
    selfCheck(args)?.let { exitProcess(it) }
    // The older config folder is copied before anything writes into the new one.
    LegacyConfigMigrator.migrateLegacyConfig()
    ErrorLog.start(AppVersion.version)
    PreferencesImporter.runImport()
    NotificationService.start()
    val workspace = Workspace()
    // reopenFiles leaves a window selected in every case: a fresh one when none of the saved files
    // could be opened.
    AppPreferencesStore.load().let { workspace.reopenFiles(it.openFiles, it.activeFileIndex) }
    val repo = CatalogRepository()
    application {
        Window(onCloseRequest = ::exitApplication, title = "NightFront") {
            // remember keeps the flag across recompositions, so once the splash callback clears
            // it, MainWindow stays shown.
            var splashShown by remember { mutableStateOf(true) }
            if (splashShown) SplashScreen { splashShown = false } else MainWindow(workspace, repo, ::exitApplication)
        }
    }
}

/** Runs the packaging self-check that [args] asks for and returns its exit code; null when none is asked for. */
internal fun selfCheck(args: Array<String>): Int? {
    // The first check in this order that recognises its argument runs, and the checks after it are
    // not tried.
    NativeDialogCheck.parseCheckPath(args)?.let { return NativeDialogCheck.runCheck(it) }
    (ProcessingServerCheck.parseArgs(args) as? ServerCheckRequest.Requested)?.let { return ProcessingServerCheck.runCheck(it.folder) }
    ReplicationCheck.parseArgs(args)?.let { return ReplicationCheck.runCheck(it.dir) }
    HorizonLayerCheck.parseShaderArg(args)?.let { return HorizonLayerCheck.runCheck(it) }
    // The SQLite packaging check also runs the tree store's self-test.
    PackagingCheck.findSqliteCheckFolder(args)?.let { return PackagingCheck.runPackagingCheck(it, listOf(TreeStoreSelfTest::runSelfTest)) }
    TiffPackagingCheck.folderArgument(args)?.let { return TiffPackagingCheck.runAndReport(it) }
    XisfReaderCheck.parseFolderArg(args)?.let { return XisfReaderCheck.runChecks(it) }
    // Null means an ordinary start.
    return null
}
