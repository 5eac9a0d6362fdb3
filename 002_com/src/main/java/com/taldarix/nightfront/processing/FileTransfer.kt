/*
 * Thin wrappers over java.nio Files.move and Files.copy, each overwriting an existing target.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class FileTransfer {
    fun moveAtomic(source: Path, target: Path) {
        // With ATOMIC_MOVE the call throws if the file system cannot move atomically, instead of
        // falling back to a copy.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    fun moveReplacing(source: Path, target: Path) {
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
    }

    fun copyReplacing(source: Path, target: Path) {
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
    }
}
