package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.Path

/** The light names a store file may carry before its suffix: a computer's slug. */
object ChildFileNames {
    val LightNameIndex: Regex = StoreComputer.SLUG_PATTERN
}

object StoreFolders {
    /**
     * The computer slugs of the working copies under [folder]'s `stores`, each with when its file was
     * last written (epoch ms), so a renamed computer can find the slug it used before.
     */
    fun listStoreStates(folder: Path): List<Pair<String, Long>> {
        val stores = folder.resolve("stores")
        if (!Files.isDirectory(stores)) return emptyList()
        return Files.walk(stores, 2).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".db") }
                .map { it.fileName.toString().substringBefore('.') to Files.getLastModifiedTime(it).toMillis() }
                .filter { StoreComputer.SLUG_PATTERN.matches(it.first) }
                .toList()
        }
    }
}
