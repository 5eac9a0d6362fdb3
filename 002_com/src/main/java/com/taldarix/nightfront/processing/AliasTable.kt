package com.taldarix.nightfront.processing

/**
 * Operator-defined aliases for camera readout mode names. Keys are stored trimmed and lowercased;
 * values keep the spelling the operator wrote.
 */
class AliasTable private constructor(val aliases: Map<String, String>) {

    /**
     * Rewrite a name into the name its alias points at. A name no alias matches is returned
     * unchanged.
     */
    fun canonicalize(name: String?): String? {
        if (name == null) return null
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return name
        // The lookup uses the trimmed, lowercased form, but a miss returns the original untrimmed
        // text.
        return aliases[trimmed.lowercase()] ?: name
    }

    /**
     * The non-negative index a name stands for after aliasing: the name itself when it is a
     * number, otherwise the single index whose alias points at that name. Returns null when no
     * index, or more than one distinct index, matches.
     */
    fun resolveIndex(name: String?): Int? {
        // A numeric name that is itself aliased still comes back to its index. With "1 =
        // HighGainMode16BIT", "1" becomes "HighGainMode16BIT", and the search below finds 1 again.
        val canonical = canonicalize(name)?.trim() ?: return null
        if (canonical.isEmpty()) return null
        // A number is final here, so "-2" yields null without consulting the aliases.
        canonical.toIntOrNull()?.let { return if (it >= 0) it else null }
        // If keys 1 and 3 both point at the same spelling, two distinct indices match and the
        // result is null.
        return aliases.entries
            .filter { (_, spelling) -> spelling.equals(canonical, ignoreCase = true) }
            .mapNotNull { (index, _) -> index.toIntOrNull()?.takeIf { it >= 0 } }
            .distinct()
            .singleOrNull()
    }

    fun isEmpty(): Boolean = aliases.isEmpty()

    /**
     * The mapping as the operator wrote it: "1 = HighGainMode16BIT", one per line, sorted by key.
     */
    fun describe(): String =
        aliases.entries
            .sortedBy { (index, _) -> index }
            .joinToString("\n") { (index, spelling) -> "$index = $spelling" }

    data class Parsed(val aliases: AliasTable, val errors: List<String>)

    companion object {
        private val EMPTY = AliasTable(emptyMap())

        fun empty(): AliasTable = EMPTY

        /**
         * Parse a hand-written mapping: one "index = name" alias per line. Comma-separated pairs
         * are accepted too. [Parsed.errors] names every line that was not understood rather than
         * stopping at the first.
         */
        fun parse(raw: String): Parsed {
            val errors = mutableListOf<String>()
            val aliases = mutableMapOf<String, String>()
            // Commas and newlines both end an entry, so a name cannot contain a comma.
            for (line in raw.split('\n', ',')) {
                val entry = line.trim()
                if (entry.isEmpty()) continue
                // Only the first '=' splits the entry, so the name side may itself contain '='.
                val sep = entry.indexOf('=')
                if (sep < 0) {
                    errors.add("\"$entry\" is not an alias — write it as \"1 = HighGainMode16BIT\".")
                    continue
                }
                val from = entry.substring(0, sep).trim()
                val to = entry.substring(sep + 1).trim()
                if (from.isEmpty() || to.isEmpty()) {
                    errors.add("\"$entry\" leaves one side blank — write it as \"1 = HighGainMode16BIT\".")
                    continue
                }
                if (from.equals(to, ignoreCase = true)) {
                    errors.add("\"$entry\" maps a spelling onto itself.")
                    continue
                }
                val key = from.lowercase()
                // Repeating an alias with the same target is accepted; only a conflicting target is an error.
                if (key in aliases && !aliases.getValue(key).equals(to, ignoreCase = true)) {
                    errors.add("\"$from\" is aliased twice, to \"${aliases.getValue(key)}\" and \"$to\".")
                    continue
                }
                aliases[key] = to
            }
            // An alias whose target is itself aliased forms a chain, which is reported as an error.
            for ((from, to) in aliases) {
                // fromMap also drops chained entries, so every chain reported here is missing from
                // the returned table.
                if (to.lowercase() in aliases) {
                    errors.add(
                        "\"$from = $to\" is a chain — \"$to\" is itself aliased away. " +
                            "Alias every spelling onto the one name the rig should use.",
                    )
                }
            }
            return Parsed(fromMap(aliases), errors)
        }

        /**
         * Build from already-separated pairs. A pair that is blank on either side or maps a
         * spelling onto itself (ignoring case) is dropped rather than failing.
         */
        fun fromMap(pairs: Map<String, String>): AliasTable {
            // Keys that differ only in case collapse into one, and toMap keeps the last of them.
            val cleaned = pairs
                .mapNotNull { (from, to) ->
                    val key = from.trim().lowercase().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val value = to.trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    if (key == value.lowercase()) null else key to value
                }
                .toMap()
            // Drop every alias whose target is itself an aliased key, keeping the rest of the table.
            val keys = cleaned.keys
            // This is a single pass against the full key set. With "a = b" and "b = c", the alias
            // a is dropped and b is kept.
            val aliases = cleaned.filterValues { it.lowercase() !in keys }
            return AliasTable(aliases)
        }
    }
}
