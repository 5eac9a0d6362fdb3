/*
 * Applies object-name rulings to frame headers, renaming merged names and dropping skipped frames.
 */
package com.taldarix.nightfront.processing

fun rewriteRecords(
    records: List<FrameHeader>,
    names: ProjectObjectNames,
): List<FrameHeader> =
    if (names.isEmpty) {
        // With no rulings the input list itself is returned.
        records
    } else {
        records.mapNotNull { record ->
            when (val decision = names.classify(record.objectName)) {
                /**
                 * Unclassified or Separate frames pass through unchanged.
                 */
                null, ObjectNameDecision.Separate -> record
                ObjectNameDecision.Skip -> null
                is ObjectNameDecision.MergeInto ->
                    record.copy(objectName = decision.canonical)
            }
        }
    }
