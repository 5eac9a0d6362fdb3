package com.taldarix.nightfront.ui

/** Looks a key up in [map]; null when it is absent. */
class MapLookup(private val map: Map<Long, String>) : (Long) -> String? {
  /**
   * The value type admits no nulls, so null always means the key is absent.
   */
  override fun invoke(frameKey: Long): String? = map[frameKey]
}
