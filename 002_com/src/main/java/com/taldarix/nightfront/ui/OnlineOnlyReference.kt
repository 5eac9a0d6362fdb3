/*
 * Wraps a path filter's online-only check as a plain path predicate function.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.PathFilter
import java.nio.file.Path

private class OnlineOnlyReference(private val filter: PathFilter) :
  (Path) -> Boolean {
  override fun invoke(path: Path): Boolean = filter.isOnlineOnly(path)
}
