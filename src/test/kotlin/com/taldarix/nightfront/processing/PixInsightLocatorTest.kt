/*
 * Builds a fake PixInsight install and a Siril app bundle in a temp folder to test program
 * discovery. PixInsightLocator.resolve follows a shell launcher to the program.
 * PixInsightCapabilities reads the version from the update URL file. AppBundles finds an
 * executable inside a bundle from a list of names, and reports when no name matches.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PixInsightLocatorTest {
    @Test
    fun aLauncherAndABundleLeadToTheProgramAndItsVersionIsChecked() {
        // toRealPath resolves any symlinks in the temp path, so the resolved program compares
        // equal to exe.
        val base = createTempDirectory("pi").toRealPath()
        val root = base.resolve("PixInsight")
        Files.createDirectories(root.resolve("bin"))
        Files.createDirectories(root.resolve("src/scripts"))
        Files.createDirectories(root.resolve("etc/update"))
        val exe = Files.writeString(root.resolve("bin/PixInsight"), "not a real program")
        Files.writeString(root.resolve("etc/update/default.xuri"), "<u>https://example.invalid/update/1.9.3/</u>")
        // The launcher execs bin/PixInsight.sh, yet resolve is expected to return bin/PixInsight,
        // the program that sits beside that script.
        val launcher = Files.writeString(base.resolve("pixinsight-launcher"), "#!/bin/sh\nexec \"$root/bin/PixInsight.sh\" \"\$@\"\n")
        assertEquals(exe, PixInsightLocator.resolve(launcher))

        val capabilities = PixInsightCapabilities.fromPath(exe)
        // The version comes from the last segment of the update URL, and 1.9.3 counts as too old.
        assertEquals("1.9.3", capabilities.version.toString())
        assertNotNull(capabilities.getVersionTooOldMessage())

        val bundle = base.resolve("Siril.app")
        val inside = Files.createDirectories(bundle.resolve("Contents/MacOS")).resolve("siril-cli")
        Files.writeString(inside, "")
        // Made executable, as a real bundled program would be.
        inside.toFile().setExecutable(true)
        assertEquals(inside, AppBundles.findProgramInBundle(bundle, AppBundles.sirilNames))
        assertNull(AppBundles.missingProgramMessage(bundle, AppBundles.sirilNames, "Siril"))
        // The same bundle holds none of the PixInsight names, so that lookup yields a message.
        assertNotNull(AppBundles.missingProgramMessage(bundle, AppBundles.pixInsightNames, "PixInsight"))
    }
}
