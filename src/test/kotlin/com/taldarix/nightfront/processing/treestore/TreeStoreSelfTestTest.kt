/*
 * Runs PackagingCheck with only TreeStoreSelfTest.runSelfTest and expects exit code 0, plus a
 * report.txt saying both merged rows came back and the check PASSED.
 */
package com.taldarix.nightfront.processing.treestore

import com.taldarix.nightfront.store.PackagingCheck
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TreeStoreSelfTestTest {
    @Test
    fun `the sqlite check runs the tree store's two-writer merge and passes`() {
        val dir = createTempDirectory("nf-check-sqlite")
        assertEquals(0, PackagingCheck.runPackagingCheck(dir, listOf(TreeStoreSelfTest::runSelfTest)))
        val report = Files.readString(dir.resolve("report.txt"))
        assertTrue("each merged both rows back" in report && "PASSED" in report, report)
    }
}
