/*
 * Converts one planner check result, together with the host's position, rotation and optional
 * proper motion, into the configuration object that gets saved. It is a single stateless function:
 * it takes the proposal from the result, chooses whether to keep the proper motion, and then fills
 * the host fields, the filtered star list and the proposal fields in one constructor call.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ComparisonProposalConfig
import com.taldarix.nightfront.app.ComparisonStarConfig
import com.taldarix.nightfront.app.TransitComparisonsConfig
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.discovery.CheckResult
import java.time.Instant

/**
 * Builds the persistable form of a planner [CheckResult.Checked]. Non-finite
 * values are stored as null; stars without a finite position and `V`
 * magnitude are dropped. The proper motion is only kept when it is valid and
 * the host coordinates are finite.
 */
object TransitComparisonsBuilder {

    /**
     * The default for capturedAt reads the clock on each call, so pass a fixed Instant when the
     * output must be reproducible.
     */
    fun buildTransitComparisons(
        checked: CheckResult.Checked,
        positionAngleDeg: Double,
        hostRaDeg: Double,
        hostDecDeg: Double,
        capturedAt: Instant = Instant.now(),
        transitProperMotion: StellarMotion? = null,
    ): TransitComparisonsConfig {
        val proposal = checked.proposal
        // The three host proper-motion fields all come from this one object, so they are either
        // all set or all null. For example, a valid motion with a NaN hostRaDeg still leaves all
        // three null.
        val baseAtEpoch = if (transitProperMotion != null && transitProperMotion.isValid && hostRaDeg.isFinite() && hostDecDeg.isFinite()) {
            transitProperMotion
        } else {
            null
        }
        // fetchedUtc keeps only whole seconds, so an instant at 12.5 s prints as 12 s.
        // hostPositionAngleDeg stores the caller's angle after FieldFrame.toDegrees, separate from
        // the proposal's own angle.
        return TransitComparisonsConfig(
            fetchedUtc = Instant.ofEpochSecond(capturedAt.epochSecond).toString(),
            source = checked.source,
            variablesSource = checked.variablesSource,
            hostRaDeg = hostRaDeg.takeIf { it.isFinite() },
            hostDecDeg = hostDecDeg.takeIf { it.isFinite() },
            hostPmRaMasYr = baseAtEpoch?.pmRaMasYr,
            hostPmDecMasYr = baseAtEpoch?.pmDecMasYr,
            hostPositionEpochYear = baseAtEpoch?.epochYear,
            hostVMag = checked.host.vMag.takeIf { it.isFinite() },
            hostBMinusV = checked.host.bMinusV?.takeIf { it.isFinite() },
            stars = checked.stars.mapNotNull { star ->
                if (!star.raDeg.isFinite() || !star.decDeg.isFinite() || star.vMag?.isFinite() != true) {
                    // A null vMag also lands here, because null != true, so every stored star has
                    // finite raDeg, decDeg and vMag.
                    null
                } else {
                    ComparisonStarConfig(
                        designation = star.designation,
                        raDeg = star.raDeg,
                        decDeg = star.decDeg,
                        vMag = star.vMag,
                        bMinusV = star.bMinusV?.takeIf { it.isFinite() },
                        source = star.source,
                    )
                }
            },
            proposal = ComparisonProposalConfig(
                kind = proposal.kind,
                positionAngleDeg = proposal.positionAngleDeg?.takeIf { it.isFinite() },
                centerRaDeg = proposal.center?.raDeg?.takeIf { it.isFinite() },
                centerDecDeg = proposal.center?.decDeg?.takeIf { it.isFinite() },
                inField = proposal.inField,
                atHostRotationInField = proposal.atHostRotation,
                hostPositionAngleDeg = CatalogEntry.FieldFrame.toDegrees(positionAngleDeg).takeIf { it.isFinite() },
            ),
        )
    }
}
