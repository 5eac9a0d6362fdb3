package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.PlanVariantStore
import com.taldarix.nightfront.app.PlanVariantsFile
import com.taldarix.nightfront.compile.CompiledManualPlan
import com.taldarix.nightfront.compile.ManualPlanBuilder
import com.taldarix.nightfront.compile.ManualPlanCompiler
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.model.plan.PlanOrigin
import com.taldarix.nightfront.model.plan.PlanVariant
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.ScheduleDecoder
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * The plan editor of one config (Schedule › Nightly › Plan › Editor): the named plan variants of the
 * night the nightly plan loaded, their edit history, and each plan compiled against that night.
 */
class PlanEditorState(private val config: AnalysisState) {
    var planVariants by mutableStateOf<List<PlanVariant>>(emptyList())
        private set
    private var activeId by mutableStateOf<String?>(null)
    val activeVariant: PlanVariant? get() = planVariants.firstOrNull { it.id == activeId }
    private var undoStack by mutableStateOf<List<List<PlanVariant>>>(emptyList())
    private var redoStack by mutableStateOf<List<List<PlanVariant>>>(emptyList())
    val undoCount: Int get() = undoStack.size
    val redoCount: Int get() = redoStack.size
    var copiedBlock by mutableStateOf<ManualBlock?>(null)
        private set
    private var zoom by mutableStateOf(1)
    val chartZoom: Int get() = zoom
    fun setChartZoom(z: Int) { zoom = z }

    /** The night the nightly plan loaded (▶ GA); null until it ran. */
    val night: ImagingSession? get() = config.nightly.loaded?.session
    private var binsOf: Pair<ImagingSession, List<BinInfo>>? = null
    /** The night's schedule bins: which target and filter can image when. */
    fun targetsFor(variant: PlanVariant): List<BinInfo>? {
        val n = night ?: return null
        binsOf?.takeIf { it.first === n }?.let { return it.second }
        return ScheduleDecoder.buildBins(n).also { binsOf = n to it }
    }

    /** Each variant compiled against [night], by id; empty while there is no night. */
    val compiledPlans: Map<String, CompiledManualPlan>
        get() {
            val n = night ?: return emptyMap()
            return planVariants.associate { v -> v.id to compiled.getOrPut(v to n) { ManualPlanCompiler.compile(v.plan, n, targetsFor(v)!!, v.unavailableFilterIds) } }
        }
    private val compiled = HashMap<Pair<PlanVariant, ImagingSession>, CompiledManualPlan>()
    val isRecomputingPlans: Boolean get() = false
    val targetsResolved: Boolean get() = config.targetsResolved()

    /** The active plan's block warnings, one line a block; a notice heads them. */
    val planWarnings: List<String>
        get() = activeVariant?.let { v -> compiledPlans[v.id]?.diagnostics?.mapNotNull { (id, d) ->
            val block = v.plan.blocks.firstOrNull { it.id == id }
            if (block == null || d.warnings.isEmpty()) null else "${block.targetName}: " + d.warnings.joinToString(", ") { it.name.lowercase().replace('_', ' ') }
        } }.orEmpty()
    val planNotice: String? get() = planWarnings.size.takeIf { it > 0 }?.let { "$it block(s) of this plan have warnings:" }
    val planError: String? get() = null
    /** Warnings of blocks that image nothing where they stand. */
    val warningHighlights: Set<String> get() = planWarnings.filter { "fully infeasible" in it || "unknown target" in it }.toSet()

    /** The site a plan was made for, when it is not the site viewed; such a plan is not offered. */
    fun planProblem(v: PlanVariant): String? =
        v.madeForSiteId?.takeIf { it != config.siteConfig?.id }?.let { id -> config.session.sites.orEmpty().firstOrNull { it.id == id }?.let { SiteMessages.siteLabel(it) } ?: id }

    val nightDate get() = config.session.nightDate
    val twilightKind get() = config.twilight
    val siteLocation get() = config.session.location
    val minAltitude get() = config.minAltitudeDeg
    val sessionName get() = config.file?.name
    val sessionTargets get() = config.targets
    /** What the night is computed from; a change after ▶ GA makes the night stale. */
    fun sessionKey(): Int = listOf(nightDate, twilightKind, siteLocation, minAltitude, sessionName, sessionTargets).hashCode()

    val priorityRanked: Boolean get() = night?.targetPriorityOrder?.isNotEmpty() == true
    /** The night's targets in the order a generated plan takes them. */
    val priorityOrder: List<Target>
        get() = night?.let { n -> n.targetPriorityOrder.mapNotNull { id -> n.targets.firstOrNull { it.targetId == id } }.ifEmpty { n.targets } }.orEmpty()
    val reservations get() = night?.reservations.orEmpty()

    /** The config file whose saved plans were opened. */
    private var openedFrom: File? = null
    /** Set when the last save's plans could not be read back. */
    var saveFailed by mutableStateOf(false)
        private set

    /** Opens the plans saved beside [f] once; plans made meanwhile stay. */
    fun openSaved(f: File?) {
        if (f == null || f == openedFrom) return
        openedFrom = f
        val saved = PlanVariantStore.tryLoadFile(f, false) ?: return
        planVariants = planVariants + saved.variants.filter { v -> planVariants.none { it.id == v.id } }
        if (activeId == null) activeId = saved.activeVariantId
    }

    /** Writes the plans beside the config [f]. */
    fun save(f: File) {
        if (planVariants.isEmpty() && openedFrom == null) return
        PlanVariantStore.saveFile(f, PlanVariantsFile(Instant.now().epochSecond, planVariants, activeId))
        openedFrom = f
        saveFailed = PlanVariantStore.countVariants(f) != planVariants.size
    }

    private fun change(variants: List<PlanVariant>) {
        undoStack = undoStack + listOf(planVariants)
        redoStack = emptyList()
        planVariants = variants
    }
    fun undo() { val last = undoStack.lastOrNull() ?: return; redoStack = redoStack + listOf(planVariants); undoStack = undoStack.dropLast(1); planVariants = last }
    fun redo() { val next = redoStack.lastOrNull() ?: return; undoStack = undoStack + listOf(planVariants); redoStack = redoStack.dropLast(1); planVariants = next }

    private fun add(name: String, plan: ManualPlan, origin: PlanOrigin) {
        val v = PlanVariant(UUID.randomUUID().toString(), name, plan, origin, Instant.now().toString(), madeForSiteId = config.siteConfig?.id)
        change(planVariants + v)
        activeId = v.id
    }
    fun selectPlan(id: String) { activeId = id }
    fun createBlankPlan() = add("Plan ${planVariants.size + 1}", ManualPlan(), PlanOrigin.Blank)
    /** The nightly plan's chosen schedule as a plan to edit, once a run gave one. */
    fun copySchedule() {
        val s = config.nightly.schedule ?: return
        val n = night ?: return
        val plan = ManualPlanBuilder.buildPlan(s, n.twilightRanges)
        if (planVariants.any { it.plan == plan }) return
        add("GA plan ${planVariants.size + 1}", plan,
            PlanOrigin.FromFrontPoint(s.fitnessObjectives?.getOrNull(0) ?: 0.0, s.fitnessObjectives?.getOrNull(1) ?: 0.0))
    }
    fun duplicatePlan(id: String) = planVariants.firstOrNull { it.id == id }?.let { add(it.name + " (copy)", it.plan, PlanOrigin.DuplicateOf(it.id)) }
    fun renamePlan(id: String, name: String) = change(planVariants.map { if (it.id == id) it.copy(name = name) else it })
    fun deletePlan(id: String) { change(planVariants.filter { it.id != id }); if (activeId == id) activeId = null }

    /** Replaces the active plan with [plan]. */
    fun updatePlan(plan: ManualPlan) {
        val id = activeId ?: return
        change(planVariants.map { if (it.id == id) it.copy(plan = plan.sortedByStart(), editedSinceGenerated = true) else it })
    }
    private fun editBlocks(f: (List<ManualBlock>) -> List<ManualBlock>) { activeVariant?.let { updatePlan(ManualPlan(f(it.plan.blocks))) } }
    fun addBlock(block: ManualBlock) = editBlocks { it + block }
    fun removeBlock(id: String) = editBlocks { b -> b.filter { it.id != id } }
    fun setBlockFilters(id: String, filters: List<String>?) = editBlocks { b -> b.map { if (it.id == id) it.copy(filterNames = filters) else it } }
    fun copyBlock(block: ManualBlock) { copiedBlock = block }
    /** Inserts a copy of the copied block starting at [start]. */
    fun pasteBlockAfter(start: Long) = copiedBlock?.let { c -> addBlock(c.copy(id = UUID.randomUUID().toString(), startEpochSec = start)) }
}
