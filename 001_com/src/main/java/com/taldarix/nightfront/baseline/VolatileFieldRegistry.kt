package com.taldarix.nightfront.baseline

/**
 * The artifact fields whose values differ from run to run by design, each with
 * the artifact that carries it and the source of its value.
 */
val volatileFields: List<VolatileRule> = listOf(
    VolatileRule(
        kind = ArtifactKind.PLAN_RESULT,
        designator = "precomputeMillis",
        volatileKind = VolatileKind.MILLIS,
        writable = false,
        evidence = "Main.solveAndExport's System.nanoTime() around precompute",
    ),
    VolatileRule(
        kind = ArtifactKind.AUTHORSHIP,
        designator = "exportedAtUtc",
        volatileKind = VolatileKind.TIMESTAMP,
        writable = false,
        evidence = "Main.kt `plan --strategy` / the GUI export's Instant.now()",
    ),
    VolatileRule(
        kind = ArtifactKind.SCHEDULE_REPORT,
        designator = "generatedAtUtc",
        volatileKind = VolatileKind.TIMESTAMP,
        writable = false,
        evidence = "ScheduleReport.kt buildScheduleReport's Instant.now()",
    ),
    VolatileRule(
        kind = ArtifactKind.PLAN_VARIANTS,
        designator = "savedAtEpochSec",
        volatileKind = VolatileKind.EPOCH_SEC,
        writable = false,
        evidence = "AppState.persistPlanVariants' Instant.now()",
    ),
    VolatileRule(
        kind = ArtifactKind.PLAN_VARIANTS,
        designator = "variants[*].id",
        volatileKind = VolatileKind.UUID,
        writable = false,
        evidence = "AppState.addVariant's UUID.randomUUID()",
    ),
    VolatileRule(
        kind = ArtifactKind.PLAN_VARIANTS,
        designator = "activeVariantId",
        volatileKind = VolatileKind.UUID,
        writable = false,
        evidence = "the same id, as the active variant",
    ),
    VolatileRule(
        kind = ArtifactKind.PLAN_VARIANTS,
        designator = "variants[*].createdAtUtc",
        volatileKind = VolatileKind.TIMESTAMP,
        writable = false,
        evidence = "AppState.addVariant's Instant.now()",
    ),
    VolatileRule(
        kind = ArtifactKind.PLAN_VARIANTS,
        designator = "variants[*].origin.generatedAtUtc",
        volatileKind = VolatileKind.TIMESTAMP,
        writable = false,
        evidence = "AppState.generatePlanSuspending's Instant.now()",
    ),
    VolatileRule(
        kind = ArtifactKind.SEASONAL_SIDECAR,
        designator = "savedAtEpochSec",
        volatileKind = VolatileKind.EPOCH_SEC,
        writable = false,
        evidence = "AppState.buildSeasonalPlanFile's Instant.now()",
    ),
    VolatileRule(
        kind = ArtifactKind.CONFIG,
        designator = "targets[*].targetId",
        volatileKind = VolatileKind.UUID,
        writable = true,
        evidence = "SessionConfig.newTargetId() — minted by add-targets and by AppState for a " +
            "target with none",
    ),
    VolatileRule(
        kind = ArtifactKind.NINA_PLAN,
        designator = "Items.\$values[*].NightFrontTargetId",
        volatileKind = VolatileKind.UUID,
        writable = true,
        evidence = "the GUI export's buildTarget targetId — minted by AppState's load for a " +
            "fixture target with none",
    ),
    VolatileRule(
        kind = ArtifactKind.SEASONAL_SIDECAR,
        designator = "targets[*].targetId",
        volatileKind = VolatileKind.UUID,
        writable = true,
        evidence = "TargetSnapshot.targetId (59de2552) -- the same id AppState's load minted for " +
            "a fixture target with none",
    ),
    VolatileRule(
        kind = ArtifactKind.CONFIG,
        designator = "imagingSystemId",
        volatileKind = VolatileKind.UUID,
        writable = true,
        evidence = "AppState.imagingSystemId's UUID.randomUUID() (pf-i3-system-id) -- " +
            "minted for a fixture config with none",
    ),
    VolatileRule(
        kind = ArtifactKind.CONFIG,
        designator = "targets[*].mosaicId",
        volatileKind = VolatileKind.UUID,
        writable = true,
        evidence = "AddTargets.kt's UUID.randomUUID() for a new mosaic",
    ),
    VolatileRule(
        kind = ArtifactKind.CONFIG,
        designator = "targets[*].reviewedAtUtc",
        volatileKind = VolatileKind.TIMESTAMP,
        writable = true,
        evidence = "UpdateTarget.apply's Instant.now() stamp on a real move",
    ),
)
