/*
 * Runs a forward placement search over the bins and records, for each placed slot or index, the
 * midpoint ratio of the chosen target within its candidate list. Greedy and dispatch pickers share
 * one path: `generate` wraps the selected picker in a PlacementTracker, which writes into a ratio
 * map and an index set owned here. These are then packed with the bin count and the tracker's
 * first fallback slot into a PlanSeedRecord.
 */
package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.PlacementSearch
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.dispatch.scoring.ScoredTargetPicker
import com.taldarix.nightfront.dispatch.scoring.ScoringContext
import com.taldarix.nightfront.dispatch.plan.PlanSeedRecord

object PlanGenerator {
    /** Forward plan using greedy target picking. */
    fun generateGreedy(session: ImagingSession, bins: List<BinInfo>): PlanSeedRecord {
        return generate(session, bins) { searchDelegate, context ->
            createGreedyPacker(searchDelegate, context)
        }
    }

    /** Forward plan using dispatch scoring. */
    fun generateDispatch(session: ImagingSession, bins: List<BinInfo>): PlanSeedRecord {
        return generate(session, bins) { searchDelegate, context ->
            createDispatchPacker(session, searchDelegate, context)
        }
    }

    /** Midpoint fraction of position [index] among [count] entries. */
    fun ratio(index: Int, count: Int): Double {
        // Midpoint of the position's share, so the result never lands on 0 or 1 for a valid index;
        // e.g. index 0 of 4 gives 0.125 and index 3 of 4 gives 0.875.
        return (index + 0.5) / count
    }

    /** Runs the forward simulation. */
    private fun generate(
        session: ImagingSession,
        bins: List<BinInfo>,
        builderLoader: (SequenceScheduler, PlanGenerationContext) -> PlanBuilder
    ): PlanSeedRecord {
        // With no bins the search is skipped, and the record carries no fallback index.
        if (bins.isEmpty()) {
            return PlanSeedRecord(emptyMap(), emptySet(), 0)
        }
        // Linked collections keep entries in the order the tracker records placements.
        val ratios = LinkedHashMap<Int, Double>()
        val indices = LinkedHashSet<Int>()
        val context = PlanGenerationContext(
            session, bins, NameOrdering.orderByNames(session.targetPriorityOrder),
        )
        // The lambda assigns this on each builder construction, so only the last tracker's
        // fallbackIndex is read; it stays null if the search never builds one.
        var tracker: PlacementTracker? = null
        PlacementSearch.search(session, bins) { searchDelegate ->
            PlacementTracker(
                searchDelegate,
                builderLoader(searchDelegate, context),
                session.targets,
                ratios,
                indices,
                session.criteria.mosaicPanelHandoffHours,
            ).also { tracker = it }
        }
        return PlanSeedRecord(ratios, indices, bins.size, tracker?.fallbackIndex)
    }

    private fun createGreedyPacker(sequencer: SequenceScheduler, context: PlanGenerationContext): PlanBuilder {
        return GreedyTargetPicker(sequencer, context)
    }

    private fun createDispatchPacker(
        session: ImagingSession,
        sequencer: SequenceScheduler,
        context: PlanGenerationContext
    ): PlanBuilder {
        // A session without its own scoring settings uses the default configuration.
        val scoringConfig = session.dispatchScoring ?: DispatchScoringConfig.DEFAULT
        val scoringContext = ScoringContext(sequencer, context, scoringConfig)
        return ScoredTargetPicker(sequencer, context, scoringContext)
    }
}
