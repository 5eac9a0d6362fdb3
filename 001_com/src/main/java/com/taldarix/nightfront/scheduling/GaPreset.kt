package com.taldarix.nightfront.scheduling

/**
 * Named genetic-algorithm presets, each pairing a population size with a generation count.
 */
public enum class GaPreset(public val label: String, public val population: Int, public val generations: Int) {
   FAST("Fast", 10, 200),
   BALANCED("Balanced", 50, 100),
   THOROUGH("Thorough", 100, 200);

   public companion object {
      /**
       * Case-insensitive lookup by either the [name] or the human-facing [label] string;
       * null when nothing matches.
       */
      public fun parse(s: String): GaPreset? = GaPreset.entries.firstOrNull {
         // Names and labels here differ only in case, so "fast", "FAST" and "Fast" all resolve to
         // FAST.
         it.name.equals(s, ignoreCase = true) || it.label.equals(s, ignoreCase = true)
      }
   }
}
