/*
 * Wraps the given cosmetic correction settings in a parse result for the PIXINSIGHT calibration
 * engine. Like the other steps, it is shaped as a suspend function of a coroutine scope.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.processing.CalibrationEngine
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.ParseResult

import kotlinx.coroutines.CoroutineScope

internal class CosmeticCorrectionRunner(
    private val settings: CosmeticCorrectionSettings
) : suspend (CoroutineScope) -> ParseResult {
    override suspend fun invoke(scope: CoroutineScope): ParseResult {
        return ParseResult.from(
            settings,
            CalibrationEngine.PIXINSIGHT
        )
    }
}
