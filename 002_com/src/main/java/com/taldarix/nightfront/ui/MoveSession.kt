/*
 * Drives the import of a Move bundle as Compose state. startMove opens the bundle and builds a
 * plan on the io dispatcher, then fills the step list and one default Choice per root page. Each
 * edit to a choice goes through storeChoice, which saves it and starts refreshPage to check its
 * folders in the background; the results land in useValidations and restoreValidations, keyed by
 * root id. currentHint reads those results to decide whether advance may move on, and on the last
 * step advance calls finishMove, which turns the choices into Answers and runs the restore. Most
 * state has private setters, so the UI can read it while only these methods change it.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.move.MoveBundle
import com.taldarix.nightfront.move.MoveBundler
import com.taldarix.nightfront.move.MoveManifest
import com.taldarix.nightfront.move.MovePlanner
import com.taldarix.nightfront.move.MoveSupport
import com.taldarix.nightfront.remote.addresses.HostName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject

// The "import a Move" workflow, held as Compose state.

class MoveSession(
    private val scope: CoroutineScope,
    private val home: Path = MoveBundler.configDir(),
    private val importerOs: String = MoveSupport.osFamily(),
    private val thisHost: () -> String = { HostName.hostName },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    // True while startMove opens and plans. It is reset in a finally block, so it also clears
    // after a refused bundle or a thrown error.
    var isBusy by mutableStateOf(false)
        private set

    // Holds the refusal reason from MoveBundle.open and is cleared when a new move starts.
    var status by mutableStateOf<String?>(null)
        private set

    var manifest by mutableStateOf<MoveManifest?>(null)
        private set

    // The wizard steps in order. stepIndex points into this list, and currentStep is null when the
    // index is out of range, for example while the list is still empty.
    var steps by mutableStateOf<List<Step>>(emptyList())
        private set

    var stepIndex by mutableStateOf(0)
        private set

    var conflicts by mutableStateOf<List<String>>(emptyList())
        private set

    var pendingNames by mutableStateOf<List<String>>(emptyList())
        private set

    var rootPages by mutableStateOf<List<MovePlanner.SiteConflict>>(emptyList())
        private set

    var destinationSteps by mutableStateOf<List<MovePlanner.DraftConflict>>(emptyList())
        private set

    // Set from hostHasSettings in the plan. The same flag also adds the Choices step.
    var isSummaryShown by mutableStateOf(false)
        private set

    // The UI can write this. buildAnswers sends it as replaceSites, mergedPages as replaceDrafts
    // and isSaving as becomeServer.
    var skippedPages by mutableStateOf<Set<String>>(emptySet())

    var mergedPages by mutableStateOf<Set<String>>(emptySet())

    var isSaving by mutableStateOf(false)

    // True only while finishMove's restore runs. It stops a second finish and blocks both advance
    // and back.
    var isFinished by mutableStateOf(false)
        private set

    // The restore outcome. Once it is set, finishMove and back both refuse to act.
    var pendingDestination by mutableStateOf<MovePlanner.Outcome?>(null)
        private set

    // Keyed by root id. startMove overwrites the entries for the new plan's pages, and
    // buildAnswers ignores ids that are not in the current pages.
    val choices = mutableStateMapOf<String, Choice>()

    // An absent entry means the folder is unset or its check has not finished yet; currentHint
    // shows this either as a prompt or as Checking.
    val useValidations = mutableStateMapOf<String, MovePlanner.Check>()
    val restoreValidations = mutableStateMapOf<String, MovePlanner.Check>()

    // The open bundle. finishMove needs it, and close releases it.
    private var mover: MoveBundle? = null

    private var contentMap: JsonObject = JsonObject(emptyMap())
    private var pages: List<MovePlanner.RootPage> = emptyList()

    // Holds everything buildPlan gathers off the main thread, so startMove can publish it to state
    // in one pass afterwards.
    private class Plan(
        val contentMap: JsonObject,
        val pages: List<MovePlanner.RootPage>,
        val conflicts: List<String>,
        val rootPages: List<MovePlanner.SiteConflict>,
        val destinationSteps: List<MovePlanner.DraftConflict>,
        val isSkipAllowed: Boolean,
    )

    // One page's remembered answer.
    data class Choice(
        val mode: Mode,
        val useFolder: String?,
        val restoreFolder: String?,
        val touched: Boolean = false,
    ) {
        enum class Mode { Use, Restore, Skip }
    }

    // The kinds of wizard screen. Only finishMove appends Summary.
    sealed interface Step {
        data object Merge : Step

        data class Root(val page: MovePlanner.RootPage) : Step

        data object Choices : Step

        data object Summary : Step
    }

    val currentStep: Step?
        get() = steps.getOrNull(stepIndex)

    fun startMove(path: Path) {
        isBusy = true
        status = null
        scope.launch {
            try {
                val result = withContext(io) { MoveBundle.open(path) }
                when (result) {
                    is MoveBundle.OpenResult.Refused -> {
                        status = result.reason
                    }

                    is MoveBundle.OpenResult.Ok -> {
                        val bundle = result.bundle
                        mover = bundle
                        // Planning reads the bundle and the stored preferences, so it runs on io
                        // as well.
                        val plan = withContext(io) { buildPlan(bundle) }
                        contentMap = plan.contentMap
                        pages = plan.pages

                        manifest = bundle.manifest
                        conflicts = plan.conflicts
                        pendingNames = MovePlanner.describeKeys(plan.contentMap)
                        rootPages = plan.rootPages
                        destinationSteps = plan.destinationSteps
                        isSummaryShown = plan.isSkipAllowed

                        skippedPages = emptySet()
                        mergedPages = emptySet()

                        for (page in plan.pages) {
                            // Each page starts in Use mode with the planner's prefill folder,
                            // untouched and with no restore folder.
                            choices[page.root.id] = Choice(Choice.Mode.Use, page.prefill, null)
                        }

                        // Merge comes first when local preferences conflict, then one Root step
                        // per page, then Choices if there are site or draft conflicts or the host
                        // has settings. For example, two pages plus preference conflicts and
                        // nothing else gives [Merge, Root, Root].
                        val built = mutableListOf<Step>()
                        if (plan.conflicts.isNotEmpty()) built.add(Step.Merge)
                        for (page in plan.pages) built.add(Step.Root(page))

                        if (
                            plan.rootPages.isNotEmpty() ||
                            plan.destinationSteps.isNotEmpty() ||
                            plan.isSkipAllowed
                        ) {
                            built.add(Step.Choices)
                        }
                        steps = built
                        stepIndex = 0

                        // The checks start only after manifest, contentMap and choices are set,
                        // because refreshPage returns early without a choice or a manifest, and it
                        // reads contentMap.
                        for (page in plan.pages) {
                            refreshPage(page)
                        }
                    }
                }
            } finally {
                isBusy = false
            }
        }
    }

    // Re-checks the folders of one page's current choice on io and publishes the results only if
    // that choice has not changed meanwhile, because each edit starts its own check.
    private fun refreshPage(page: MovePlanner.RootPage) {
        val id = page.root.id
        val old = choices[id] ?: return
        // Old results are dropped first, so currentHint shows Checking until the new ones arrive.
        // If manifest is null, they stay dropped.
        useValidations.remove(id)
        restoreValidations.remove(id)
        val manifest = this.manifest ?: return

        scope.launch {
            val results = withContext(io) {
                var useCheck: MovePlanner.Check? = null
                val useFolder = old.useFolder
                if (useFolder != null) {
                    // A string that Path.of rejects becomes a NONE check with a message instead of
                    // an exception.
                    val path = runCatching { Path.of(useFolder) }.getOrNull()
                    useCheck = path?.let { MovePlanner.checkRoot(page, it, manifest, contentMap) }
                        ?: MovePlanner.Check(
                            MovePlanner.Check.Status.NONE,
                            "$useFolder is not a folder path.",
                        )
                }
                var restoreCheck: MovePlanner.Check? = null
                val restoreFolder = old.restoreFolder
                if (restoreFolder != null) {
                    val path = runCatching { Path.of(restoreFolder) }.getOrNull()
                    if (path == null) {
                        restoreCheck = MovePlanner.Check(
                            MovePlanner.Check.Status.NONE,
                            "$restoreFolder is not a folder path.",
                        )
                    } else {
                        // A restore target passes when folderProblem finds nothing. The OK line
                        // tells the user that it is a copy.
                        val problem = MovePlanner.folderProblem(path)
                        restoreCheck = if (problem != null) {
                            MovePlanner.Check(MovePlanner.Check.Status.NONE, problem)
                        } else {
                            MovePlanner.Check(
                                MovePlanner.Check.Status.OK,
                                "A copy; it will not follow changes made on the other computer.",
                            )
                        }
                    }
                }
                Pair(useCheck, restoreCheck)
            }

            // The choice changed while checking; a newer check is on its way.
            if (choices[id] != old) return@launch

            // Only checks that actually ran are stored. A null folder leaves its entry removed.
            results.first?.let { useValidations[id] = it }
            results.second?.let { restoreValidations[id] = it }

            // An untouched page whose Use check failed switches to Restore when the page has a
            // restorePrefix. It keeps touched false and starts no new check, so its restore folder
            // stays unset until the user picks one.
            if (
                !old.touched &&
                old.mode == Choice.Mode.Use &&
                results.first != null &&
                !results.first!!.isOk &&
                page.restorePrefix != null
            ) {
                choices[id] = old.copy(mode = Choice.Mode.Restore)
            }
        }
    }

    // Applies the choices in the background.
    fun finishMove() {
        // Does nothing without an open bundle, while a restore is running, or once an outcome
        // exists.
        val currentMover = mover ?: return
        if (isFinished || pendingDestination != null) return
        // Set before launching, so a second call or an advance during the restore returns at once.
        // The finally block resets it even if restore throws.
        isFinished = true

        val answers = buildAnswers()
        // The host name goes to restore as its folder argument.
        val folder = thisHost()

        scope.launch {
            try {
                val outcome = withContext(io) {
                    MovePlanner.restore(currentMover, pages, answers, home, importerOs, folder)
                }
                pendingDestination = outcome
                // For any outcome other than Done, a Summary step is appended and selected, so
                // stepIndex ends on it.
                if (outcome !is MovePlanner.Outcome.Done) {

                    steps = steps + Step.Summary
                    stepIndex = steps.lastIndex
                }
            } finally {
                isFinished = false
            }
        }
    }

    // Picking a folder also selects that mode and marks the page touched, which stops refreshPage
    // from switching it to Restore automatically.
    fun chooseUseFolder(page: MovePlanner.RootPage, folder: String) {
        val old = choices[page.root.id]
        storeChoice(page, old?.copy(mode = Choice.Mode.Use, useFolder = folder, touched = true))
    }

    fun chooseRestoreFolder(page: MovePlanner.RootPage, folder: String) {
        val old = choices[page.root.id]
        storeChoice(
            page,
            old?.copy(
                mode = Choice.Mode.Restore,
                restoreFolder = folder,
                touched = true,
            ),
        )
    }

    fun chooseMode(page: MovePlanner.RootPage, mode: Choice.Mode) {
        val old = choices[page.root.id]
        storeChoice(page, old?.copy(mode = mode, touched = true))
    }

    // A null choice means the page had no entry, so nothing is stored or checked.
    private fun storeChoice(page: MovePlanner.RootPage, choice: Choice?) {
        if (choice == null) return
        choices[page.root.id] = choice
        refreshPage(page)
    }

    // Clears the folder of the current mode.
    fun cycleMode(page: MovePlanner.RootPage) {
        val old = choices[page.root.id] ?: return
        val next = when (old.mode) {
            Choice.Mode.Use -> old.copy(useFolder = null, touched = true)
            Choice.Mode.Restore -> old.copy(restoreFolder = null, touched = true)
            // In Skip mode the choice is stored unchanged, which still restarts its checks.
            Choice.Mode.Skip -> old
        }
        storeChoice(page, next)
    }

    // False without a restorePrefix. Pages of any kind other than gallery give true. A gallery
    // gives true only while its Use check is not OK, for example when the check is absent or
    // failed.
    fun isPageUsable(page: MovePlanner.RootPage): Boolean {
        if (page.restorePrefix == null) return false
        if (page.root.kind != "gallery") return true
        return useValidations[page.root.id]?.isOk != true
    }

    fun pageWarning(page: MovePlanner.RootPage): String? {
        val old = choices[page.root.id] ?: return null
        // The warning appears only in Use mode, when neither the user nor the planner supplied a
        // folder.
        if (old.mode == Choice.Mode.Use && old.useFolder == null && page.prefill == null) {
            return MoveMessages.notFoundMessage(isPageUsable(page))
        }
        return null
    }

    // A non-null result is a reason the current Root step cannot be left, and advance treats it as
    // a block. Steps other than Root, and Skip mode, never block.
    fun currentHint(): String? {
        val step = currentStep ?: return null
        if (step !is Step.Root) return null

        val page = step.page
        val id = page.root.id
        val old = choices[id] ?: return null

        val folder: String?
        val check: MovePlanner.Check?
        val hint: String
        when (old.mode) {
            Choice.Mode.Use -> {
                folder = old.useFolder
                check = useValidations[id]
                hint = "Choose the folder, or Skip."
            }

            Choice.Mode.Restore -> {
                folder = old.restoreFolder
                check = restoreValidations[id]
                hint = "Choose a new or empty folder, or Skip."
            }

            Choice.Mode.Skip -> return null
        }

        // A Restore choice on a gallery whose Use check passed is blocked.
        if (old.mode == Choice.Mode.Restore && !isPageUsable(step.page)) {
            return "The gallery here matches, so it is used in place, never duplicated."
        }

        // For example, Use mode with a folder whose check is still running gives Checking…, and
        // once that check returns OK the hint becomes null.
        return when {
            folder == null -> hint
            check == null -> "Checking\u2026"
            check.status == MovePlanner.Check.Status.NONE -> check.line
            else -> null
        }
    }

    val isLastStep: Boolean
        get() = stepIndex == steps.lastIndex

    // For example, with steps [Merge, Root, Choices] and stepIndex 2, advance calls finishMove
    // instead of moving on.
    fun advance() {
        if (currentHint() != null) return
        if (isFinished) return
        if (isLastStep) {
            finishMove()
        } else {
            stepIndex++
        }
    }

    // Back stays locked while a restore runs or once it has produced an outcome.
    fun back() {
        if (stepIndex <= 0) return
        if (isFinished || pendingDestination != null) return
        stepIndex--
    }

    // Built in pages order through a LinkedHashMap. A page with no choice, in Skip mode, or with
    // no folder for its mode is sent as Skip.
    fun buildAnswers(): MovePlanner.Answers {
        val map = LinkedHashMap<String, MovePlanner.RootChoice>()
        for (page in pages) {
            val c = choices[page.root.id]
            val id = page.root.id

            val rc: MovePlanner.RootChoice
            if (c == null || c.mode == Choice.Mode.Skip) {
                rc = MovePlanner.RootChoice.Skip
            } else if (c.mode == Choice.Mode.Use) {
                val folder = c.useFolder

                rc = if (folder != null) {
                    MovePlanner.RootChoice.Use(Path.of(folder))
                } else {
                    MovePlanner.RootChoice.Skip
                }
            } else {
                val folder = c.restoreFolder

                rc = if (folder != null) {
                    MovePlanner.RootChoice.Restore(Path.of(folder))
                } else {
                    MovePlanner.RootChoice.Skip
                }
            }
            map[id] = rc
        }
        return MovePlanner.Answers(
            roots = map,
            replaceSites = skippedPages,
            replaceDrafts = mergedPages,
            becomeServer = isSaving,
        )
    }

    private fun buildPlan(bundle: MoveBundle): Plan {
        // A bundle whose preferences read as null is planned against an empty JSON object.
        val content = bundle.readPreferences() ?: JsonObject(emptyMap())
        val list = MovePlanner.planRoots(
            bundle.manifest,
            bundle.entryNames,
            content,
            importerOs,
        )
        return Plan(
            contentMap = content,
            pages = list,
            conflicts = MovePlanner.describePreferences(AppPreferencesStore.load()),
            rootPages = MovePlanner.siteConflicts(bundle),
            destinationSteps = MovePlanner.draftConflicts(bundle, home),
            isSkipAllowed = MovePlanner.hostHasSettings(bundle.manifest, content),
        )
    }

    // True only for a Done outcome whose summary has no dropped entries and no prefsProblem. Any
    // other outcome, or none, gives false.
    val isBundleDeletable: Boolean
        get() = (pendingDestination as? MovePlanner.Outcome.Done)?.summary?.let { it.dropped.isEmpty() && it.prefsProblem == null } ?: false

    val isDeletable: Boolean
        get() = currentStep == Step.Summary && isBundleDeletable

    // Errors from closing are swallowed, so mover is cleared even when close throws. Calling this
    // again does nothing.
    fun close() {
        try {
            mover?.close()
        } catch (_: Throwable) {}
        mover = null
    }
}
