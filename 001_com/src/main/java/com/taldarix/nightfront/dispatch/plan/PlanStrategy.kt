package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduling.NightBin

/** Which generator records the plan seed. */
enum class PlanStrategy {
    /** Records the walk driven by the fixed planner. */
    GREEDY {
        // The fixed planner is still wrapped by ScoredBinPlanner, so firstUnfaithfulBin can be set
        // here as well.
        override fun record(session: ImagingSession, bins: List<NightBin>): PlanSeedRecord =
            PlanGenerator.generateGreedy(session, bins)
    },

    /** Records the walk driven by the scored planner. */
    DISPATCH {
        // Uses the session's dispatch scoring config, or the default when the session has none.
        override fun record(session: ImagingSession, bins: List<NightBin>): PlanSeedRecord =
            PlanGenerator.generateDispatch(session, bins)
    };

    /** Runs [PlanGenerator] with this strategy's planner. */
    internal abstract fun record(session: ImagingSession, bins: List<NightBin>): PlanSeedRecord
}
