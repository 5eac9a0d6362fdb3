package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Reconciles a night's persisted stacked masters against the disk: [reconcile] finds the
 * masters whose every recorded path is confirmed absent, and [classify] splits the masters
 * into current and missing ones for the library view.
 */
object FrameReconciler {
    /**
     * One reconciliation pass against [nightRoot] via the [exists] probe (true = present,
     * false = confirmed absent, null = could not determine — not counted as missing).
     */
    fun reconcile(
        lights: StackedLights?,
        nightRoot: Path,
        exists: (Path) -> Boolean? = this::probe,
    ): Reconciled {
        // A null lights record and a night with no masters both return the shared empty result, so
        // nothing is reported missing.
        val masters = lights?.masters ?: return Reconciled.empty()
        if (masters.isEmpty()) return Reconciled.empty()

        // A master is missing only when it lists at least one path and every path is confirmed
        // absent. A master with no paths, or with any path present or undecided, stays current.
        val missing =
            masters.filter { master ->
                master.paths.isNotEmpty() && master.paths.all { relPath ->
                    val path = StackedMasterRecord.resolvePath(nightRoot, relPath)
                    // If resolving to an absolute path throws, the unresolved path is probed
                    // instead.
                    val resolved = path.runCatching { toAbsolutePath().normalize() }.getOrElse { path }
                    // A probe that throws counts as undecided, so only an explicit false marks a
                    // path absent.
                    runCatching { exists(resolved) }.getOrNull() == false
                }
            }
        return Reconciled(missing)
    }

    /** The library view's split of a night's persisted masters, plus the stacked frames
     * derived from them. */
    data class View(
        val current: List<StackedMaster>,
        val missing: List<StackedMaster>,
        val stackedFrames: Set<Long>,
    ) {
        companion object {
            private val EMPTY = View(emptyList(), emptyList(), emptySet())

            fun empty(): View = EMPTY
        }
    }

    data class Reconciled(val missing: List<StackedMaster>) {
        companion object {
            private val EMPTY = Reconciled(emptyList())

            fun empty(): Reconciled = EMPTY
        }
    }

    /**
     * Splits [lights]' masters into current ones and those [reconciled] found missing. The
     * stacked frames are the frames no master covers plus the frames of the current masters.
     */
    fun classify(lights: StackedLights?, reconciled: Reconciled?): View {
        if (lights == null) return View.empty()
        // Masters are matched by data-class equality, so a master that differs from the reconciled
        // copy in any field is treated as current.
        val missingSet = (reconciled?.missing ?: emptyList()).toSet()
        val (missing, current) = lights.masters.partition { it in missingSet }
        // Frames of missing masters drop out of the result. Example: lights frames {1,2,3},
        // current master {1}, missing master {2} gives {1,3}.
        val covered = lights.masters.flatMapTo(HashSet()) { it.ranOver }
        val stackedFrames = HashSet(lights.dateObsMillis.filter { it !in covered })
        current.forEach { stackedFrames.addAll(it.ranOver) }
        return View(current, missing, stackedFrames)
    }

    /**
     * Default disk probe for [reconcile]: true if [path] exists, false if it definitely does
     * not, null when the JVM can't decide or the check fails.
     */
    fun probe(path: Path): Boolean? =
        runCatching {
            // Files.exists and Files.notExists can both be false, for example when access is
            // denied; that case yields null.
            if (Files.exists(path)) true else if (Files.notExists(path)) false else null
        }.getOrNull()
}
