/*
 * Wraps StackRunner.masterStem as a String-to-String function, fixing the planned stack, label and
 * date given at construction.
 */
package com.taldarix.nightfront.processing

import java.time.LocalDate

private class MasterStemNamer(
        private val plannedStack: PlannedStack,
        private val label: String,
        private val date: LocalDate,
    ): (String) -> String {
    override fun invoke(it: String): String = StackRunner.masterStem(plannedStack,label,date, it)
}
