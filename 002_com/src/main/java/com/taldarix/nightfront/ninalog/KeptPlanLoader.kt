package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDateTime

/**
 * Lists kept plan copies from their records, each resolved against the plans
 * directory. A copy whose night cannot be read is skipped.
 */
object KeptPlanLoader {
    /** Reads every kept copy named by [resolver]'s records for [sessionFolder]. */
    fun load(sessionFolder: Path, resolver: NinaLogState): List<KeptPlanFile> {
        val plansDir = OverheadLedger2.plansPath(sessionFolder)
        return resolver.planCopies.mapNotNull { copy ->
            val path = plansDir.resolve(copy.copyName)
            // Reading night may throw; that copy is dropped instead of failing the whole list.
            val night = runCatching { copy.nightDate }.getOrNull()
                ?: return@mapNotNull null
            // A missing or unparsable written time becomes null; the copy is still kept.
            KeptPlanFile(
                path,
                night,
                copy.sourceName,
                copy.writtenAtLocal?.let { raw -> runCatching { LocalDateTime.parse(raw) }.getOrNull() },
                copy.sha256,
            )
        }
    }
}
