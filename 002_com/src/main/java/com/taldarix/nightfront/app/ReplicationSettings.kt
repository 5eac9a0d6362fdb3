package com.taldarix.nightfront.app

import com.taldarix.rng.LongRng
import com.taldarix.rng.SeededRng
import java.time.Instant

/**
 * JVM system property holding the base seed for replication runs, an integer such as
 * `java -Dnightfront.replication.seed=42 -jar …`.
 */
const val REPLICATION_SEED_PROPERTY: String = "nightfront.replication.seed"

/**
 * JVM system properties that switch replication ops into fixed-generation mode: a positive integer
 * generation count plus an optional positive population size override.
 */
const val REPLICATION_FIXED_GENERATIONS_PROPERTY: String = "nightfront.replication.fixedGenerations"
const val REPLICATION_POPULATION_PROPERTY: String = "nightfront.replication.population"

/**
 * JVM system property that lets replication ops override `Instant.now().epochSecond`. When unset
 * the system clock is used.
 */
const val REPLICATION_NOW_EPOCH_SEC_PROPERTY: String = "nightfront.replication.nowEpochSec"

/**
 * JVM system-property parsers used by replication ops, keeping the property names and parsing
 * rules in one place.
 */
object ReplicationSettings {
    /** Default property reader bound to the JVM's system properties. */
    private val systemPropertyReader: (String) -> String? = { name -> System.getProperty(name) }
    /**
     * Blank or unset yields null, and a non-integer throws IllegalArgumentException. The reader
     * parameter lets callers supply properties other than the JVM's.
     */
    fun readSeed(reader: (String) -> String? = systemPropertyReader): Long? =
        readLong(REPLICATION_SEED_PROPERTY, reader)

    /**
     * Same as [readSeed] but wrapped in a [SeededRng] when present. Returns null when the property
     * is unset.
     */
    fun readSeedValue(reader: (String) -> String? = systemPropertyReader): LongRng? =
        readSeed(reader)?.let(::SeededRng)

    /**
     * Reads the fixed-generation replication knob (count plus optional population override).
     * Returns null when [REPLICATION_FIXED_GENERATIONS_PROPERTY] is unset. Throws
     * [IllegalArgumentException] for values that are not positive integers and when
     * [REPLICATION_POPULATION_PROPERTY] is set without the count.
     */
    fun readFixedGenerations(reader: (String) -> String? = systemPropertyReader): FixedGa? {
        val generations = readPositiveInt(REPLICATION_FIXED_GENERATIONS_PROPERTY, reader)
        // This is read before the check, so an invalid population throws even without a generation
        // count.
        val population = readPositiveInt(REPLICATION_POPULATION_PROPERTY, reader)
        if (generations == null && population != null) {
            throw IllegalArgumentException(
                "-D$REPLICATION_POPULATION_PROPERTY is only meaningful together with " +
                    "-D$REPLICATION_FIXED_GENERATIONS_PROPERTY",
            )
        }
        // A null population in FixedGa means no override was given.
        return generations?.let { FixedGa(it, population) }
    }

    /** Returned by [readFixedGenerations] when a fixed-generation run is requested. */
    data class FixedGa(val generations: Int, val population: Int?)
    /**
     * Same parsing as readSeed: blank means unset and non-integers throw.
     */
    fun readNowEpochSec(reader: (String) -> String? = systemPropertyReader): Long? =
        readLong(REPLICATION_NOW_EPOCH_SEC_PROPERTY, reader)

    /** Returns the overridden current epoch second, or [default] when the property is unset. */
    fun readNowEpochSecOrDefault(
        reader: (String) -> String? = systemPropertyReader,
        default: () -> Long = { Instant.now().epochSecond },
    ): Long = readNowEpochSec(reader) ?: default()

    private fun readLong(name: String, reader: (String) -> String?): Long? {
        // Whitespace-only values count as unset, so " 42 " gives 42 and " " gives null.
        val raw = reader(name)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return raw.toLongOrNull()
            ?: throw IllegalArgumentException(
                "-D$name must be an integer, was '$raw'",
            )
    }

    private fun readPositiveInt(name: String, reader: (String) -> String?): Int? {
        val raw = reader(name)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // toIntOrNull rejects values beyond Int range, so "3000000000" fails like "0" or "-3".
        val n = raw.toIntOrNull()
        require(n != null && n > 0) { "-D$name must be a positive integer, was '$raw'" }
        return n
    }
}
