package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.dispatch.plan.PlanSeedRecord

/**
 * Forward-plan generation strategy.
 *
 * * [GREEDY] generates the plan with greedy target picking.
 *
 * * [DISPATCH] generates the plan with dispatch scoring.
 */
enum class PlanStrategy {
    GREEDY {
        override fun record(session: ImagingSession, bins: List<BinInfo>): PlanSeedRecord {
            return PlanGenerator.generateGreedy(session, bins)
        }
    },
    DISPATCH {
        override fun record(session: ImagingSession, bins: List<BinInfo>): PlanSeedRecord {
            return PlanGenerator.generateDispatch(session, bins)
        }
    };

    /**
     * Internal, so only this module can run a strategy directly. Each constant forwards to the
     * matching PlanGenerator entry point.
     */
    internal abstract fun record(session: ImagingSession, bins: List<BinInfo>): PlanSeedRecord
}
