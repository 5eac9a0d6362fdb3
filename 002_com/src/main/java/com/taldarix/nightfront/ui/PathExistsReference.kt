/*
 * Stateless path predicate that reports whether a path exists, using Files.exists.
 */
package com.taldarix.nightfront.ui

import java.nio.file.Files
import java.nio.file.Path

private object PathExistsReference : (Path) -> Boolean {
  override fun invoke(path: Path): Boolean {
    return Files.exists(path)
  }
}
