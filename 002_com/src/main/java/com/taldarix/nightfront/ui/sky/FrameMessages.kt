package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.ComparisonMessages

/**
 * The words the align action speaks back to you.
 */
internal object FrameMessages {

    /**
     * The live answer while a comparison frame is being positioned: how many
     * of the target's frames lie in the frame, and at what turn.
     */
    fun describeProgress(inField: Int, targetTiles: Int, paDeg: Double): String {
        // Three frames is the threshold for calling the position enough, and the same number
        // appears in the text below, so change both together.
        val enough = inField >= 3
        return "$inField of $targetTiles in the frame at " +
            ComparisonMessages.formatDegrees(paDeg) +
            if (enough) " — enough" else " — fewer than 3"
    }

    /**
     * Describe a proposal the user is confirming. An off-centre proposal
     * says that it moves the center ([offset]).
     */
    fun describeProposal(proposal: ComparisonProposalPose): String {
        val turn = ComparisonMessages.formatDegrees(proposal.paDeg)
        // An off-centre proposal says that the center moved as well as the turn.
        val centred = if (proposal.offset) "center moved, turned to $turn" else "turn to $turn"
        return "Proposed: $centred (${proposal.inField} in the frame)"
    }
}
