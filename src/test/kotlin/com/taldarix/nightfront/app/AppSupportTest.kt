/*
 * Checks the single-instance lock, the error log, the computer id and the copy of an older config
 * folder. The tests that touch the home folder run through withHome, so their files land in a temp
 * folder rather than the real one.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.HostIdentity
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class AppSupportTest {
    /**
     * Points user.home at a new temp folder, hands that folder to [block] and restores the old
     * value in finally, even when the block throws.
     */
    private fun <T> withHome(block: (Path) -> T): T {
        val home = System.getProperty("user.home")
        val temp = Files.createTempDirectory("home")
        System.setProperty("user.home", temp.toString())
        try { return block(temp) } finally { System.setProperty("user.home", home) }
    }

    @Test
    fun `a second instance finds the lock held until the first releases it`() {
        val path = Files.createTempDirectory("lock").resolve("gui.lock")
        val first = SingleInstanceLock(path).tryAcquire()
        assertIs<SingleInstanceLock.LockResult.Acquired>(first)
        // A second lock on the same path is refused while the first is held; after release a fresh
        // lock acquires it.
        assertEquals(SingleInstanceLock.LockResult.HeldElsewhere, SingleInstanceLock(path).tryAcquire())
        first.release()
        assertIs<SingleInstanceLock.LockResult.Acquired>(SingleInstanceLock(path).tryAcquire())
    }

    @Test
    fun `the error log keeps a start banner and what goes to stderr`() = withHome { home ->
        val err = System.err
        // System.err and the default uncaught-exception handler are saved first and restored in
        // finally, so whatever ErrorLog.start sets does not outlive the test.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            ErrorLog.start("9.9")
            System.err.println("a stderr line")
        } finally {
            System.setErr(err)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // The log is expected at .config/nightfront/nightfront-err.log under the temp home,
        // holding both the banner for version "9.9" and the line printed to stderr.
        val text = Files.readString(home.resolve(".config/nightfront/nightfront-err.log"))
        assertTrue(text.contains("=== NightFront 9.9 started") && text.contains("a stderr line"), text)
    }

    @Test
    fun `the computer id is made once and kept, and an unreadable one is replaced`() {
        val dir = Files.createTempDirectory("id")
        val warnings = mutableListOf<String>()
        val id = assertNotNull(HostIdentity.loadOrCreateComputerId(dir) { warnings += it })
        // A new id has 6 characters, and a second call on the same folder returns the same one.
        assertEquals(6, id.length)
        assertEquals(id, HostIdentity.loadOrCreateComputerId(dir) { warnings += it })
        Files.writeString(dir.resolve("computer-id"), "not a uuid")
        val replaced = assertNotNull(HostIdentity.loadOrCreateComputerId(dir) { warnings += it })
        // Garbage in the computer-id file gets a different id and exactly one warning naming the
        // problem.
        assertTrue(replaced != id && warnings.single().contains("holds no computer id"))
    }

    @Test
    fun `an older config folder is copied once into the new one`() = withHome { home ->
        val old = Files.createDirectories(home.resolve(".config/optisky"))
        Files.writeString(old.resolve("preferences.json"), "{}")
        LegacyConfigMigrator.migrateLegacyConfig()
        assertEquals("{}", Files.readString(home.resolve(".config/nightfront/preferences.json")))
        Files.writeString(old.resolve("preferences.json"), "{\"changed\":true}")
        // The second run must not copy again: the new file keeps "{}" although the old one
        // changed, and the old file is left in place.
        LegacyConfigMigrator.migrateLegacyConfig()
        assertEquals("{}", Files.readString(home.resolve(".config/nightfront/preferences.json")))
        assertTrue(Files.exists(old.resolve("preferences.json")))
    }
}
