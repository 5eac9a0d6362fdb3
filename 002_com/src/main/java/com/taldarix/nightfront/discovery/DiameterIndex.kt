package com.taldarix.nightfront.discovery

/** Indexes major-axis sizes (`oDiam`) by their `PNG` number. */
object DiameterIndex {
    /** The column names the indexer reads. */
    val diameterKeys: List<String> = listOf("PNG", "oDiam")

    /** `PNG number → major-axis diameter`. Blank-named and non-numeric-size rows are skipped;
     * the first row of a repeated number wins. */
    fun indexDiametersByPng(rows: List<Map<String, String>>): Map<String, Double> = buildMap {
        for (row in rows) {
            val png = row["PNG"]?.trim()
            // Rows with a missing or blank PNG are skipped.
            if (png.isNullOrEmpty()) continue
            val diameter = row["oDiam"]?.trim()?.toDoubleOrNull() ?: continue
            // A later row with the same PNG never overwrites the first one.
            if (!containsKey(png)) put(png, diameter)
        }
    }
}
