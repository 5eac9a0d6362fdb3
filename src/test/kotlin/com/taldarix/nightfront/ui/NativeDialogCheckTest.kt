/*
 * Checks how NativeDialogCheck parses its command-line flag, and that its self-check writes a
 * report whose last line agrees with the exit code it returns.
 */
package com.taldarix.nightfront.ui

import java.nio.file.Files
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NativeDialogCheckTest {
    @Test
    fun `the check flag names the report folder and a blank one asks for nothing`() {
        // The flag is found among other arguments, and the text after = becomes the path.
        assertEquals(Paths.get("/tmp/x"), NativeDialogCheck.parseCheckPath(arrayOf("--other", "--check-native-dialogs=/tmp/x")))
        // An empty value gives null, as does an argument list without the flag.
        assertNull(NativeDialogCheck.parseCheckPath(arrayOf("--check-native-dialogs=")))
        assertNull(NativeDialogCheck.parseCheckPath(emptyArray()))
    }

    @Test
    fun `the self-check writes its report and its exit code agrees with it`() {
        val folder = Files.createTempDirectory("dialog-check").resolve("out")
        val code = NativeDialogCheck.runCheck(folder)
        val report = Files.readAllLines(folder.resolve("report.txt"))
        assertTrue(report.first().endsWith("native-dialog packaging check"))
        // Exit code 0 must go with a final PASSED line, and any other code with any other last
        // line.
        assertEquals(code == 0, report.last() == "PASSED")
    }
}
