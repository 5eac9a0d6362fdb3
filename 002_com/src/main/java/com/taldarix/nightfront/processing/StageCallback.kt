/*
 * Forwards each StageResult to StackRunner.stage together with the captured result list, listener
 * and label.
 */
package com.taldarix.nightfront.processing

private class StageCallback(
    private val results: List<StageResult>,
    private val listener: StackRunner.Listener,
    private val label: String,
) : (StageResult) -> Unit {
    override fun invoke(it: StageResult) = StackRunner.stage(results, listener, label, it)
}
