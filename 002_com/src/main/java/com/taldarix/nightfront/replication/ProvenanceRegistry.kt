package com.taldarix.nightfront.replication

import com.taldarix.nightfront.baseline.ArtifactKind
import com.taldarix.nightfront.baseline.VolatileKind as ValueKind
import com.taldarix.nightfront.baseline.VolatileRule as ProvenanceEntry

/**
 * Every volatile-field fact the platform carries, in one reviewable place.
 *
 * [minterSource] must name the real minting site, verified by reading the code, not inferred from
 * a plausible location.
 */
val entries: List<ProvenanceEntry> = listOf(
    ProvenanceEntry(
        ArtifactKind.PLAN_RESULT, "precomputeMillis", ValueKind.MILLIS, false,
        "Main.solveAndExport's System.nanoTime() around precompute",
    ),
    ProvenanceEntry(
        ArtifactKind.AUTHORSHIP, "exportedAtUtc", ValueKind.TIMESTAMP, false,
        "Main.kt `plan --strategy` / the GUI export's Instant.now()",
    ),
    ProvenanceEntry(
        ArtifactKind.SCHEDULE_REPORT, "generatedAtUtc", ValueKind.TIMESTAMP, false,
        "ScheduleReport.kt buildScheduleReport's Instant.now()",
    ),
    ProvenanceEntry(
        ArtifactKind.PLAN_VARIANTS, "savedAtEpochSec", ValueKind.EPOCH_SEC, false,
        "AppState.persistPlanVariants' Instant.now()",
    ),
    ProvenanceEntry(
        ArtifactKind.PLAN_VARIANTS, "variants[*].id", ValueKind.UUID, false,
        "AppState.addVariant's UUID.randomUUID()",
    ),
    ProvenanceEntry(
        ArtifactKind.PLAN_VARIANTS, "activeVariantId", ValueKind.UUID, false,
        "the same id, as the active variant",
    ),
    ProvenanceEntry(
        ArtifactKind.PLAN_VARIANTS, "variants[*].createdAtUtc", ValueKind.TIMESTAMP, false,
        "AppState.addVariant's Instant.now()",
    ),
    ProvenanceEntry(
        ArtifactKind.PLAN_VARIANTS, "variants[*].origin.generatedAtUtc", ValueKind.TIMESTAMP, false,
        "AppState.generatePlanSuspending's Instant.now()",
    ),
    ProvenanceEntry(
        ArtifactKind.SEASONAL_SIDECAR, "savedAtEpochSec", ValueKind.EPOCH_SEC, false,
        "AppState.buildSeasonalPlanFile's Instant.now()",
    ),
    ProvenanceEntry(
        ArtifactKind.CONFIG, "targets[*].targetId", ValueKind.UUID, true,
        "SessionConfig.newTargetId() — minted by add-targets and by AppState for a target with none",
    ),
    ProvenanceEntry(
        ArtifactKind.NINA_PLAN, "Items.\$values[*].NightFrontTargetId", ValueKind.UUID, true,
        "the GUI export's buildTarget targetId — minted by AppState's load for a fixture target with none",
    ),
    ProvenanceEntry(
        ArtifactKind.SEASONAL_SIDECAR, "targets[*].targetId", ValueKind.UUID, true,
        "TargetSnapshot.targetId (59de2552) -- the same id AppState's load minted for a fixture " +
            "target with none",
    ),
    ProvenanceEntry(
        ArtifactKind.CONFIG, "imagingSystemId", ValueKind.UUID, true,
        "AppState.imagingSystemId's UUID.randomUUID() (pf-i3-system-id) -- minted for a fixture config with none",
    ),
    ProvenanceEntry(
        ArtifactKind.CONFIG, "storeId", ValueKind.UUID, true,
        "AppState.saveToFile's StoreIds.mint()/mintForSaveAs() (database-backend.2) -- a NEW id " +
            "at every Save As, so the round trip always mints one",
    ),
    ProvenanceEntry(
        ArtifactKind.CONFIG, "targets[*].mosaicId", ValueKind.UUID, true,
        "AddTargets.kt's UUID.randomUUID() for a new mosaic",
    ),
    ProvenanceEntry(
        ArtifactKind.CONFIG, "targets[*].reviewedAtUtc", ValueKind.TIMESTAMP, true,
        "UpdateTarget.apply's Instant.now() stamp on a real move",
    ),
)
