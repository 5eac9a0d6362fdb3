package com.taldarix.nightfront.ninalog

import kotlin.collections.listOf

/** The pre-built autofocus section of the page. */
data class AutofocusSectionView(
    val summary: List<String>,
    val nights: TableView,
    val switches: List<SwitchLineView>,
) {
    /** The switches table: one row per switch line, leaving out the conditions note's line. */
    fun buildNightsTable(): TableView = TableView(
        columns = listOf(
            ReportColumns.switchColumn,
            ReportColumns.configSwitchColumn,
            ReportColumns.logsShowColumn,
            ReportColumns.recommendedColumn,
        ),
        rows = switches.filter { it.switch != SwitchKind.CONDITIONS }.map { line ->
            TableRowView(
                cells = listOf(line.label, line.inConfig, line.logsShow, line.recommended),
                style = line.style,
                apply = line.apply,
                applyLabel = line.applyLabel,
            )
        },
    )

    /** The conditions note, when present. */
    fun findConditionsNote(): String? =
        switches.firstOrNull { it.switch == SwitchKind.CONDITIONS }?.text
}
