/*
 * Checks FolderNameValidator.validate, which turns a target name into a folder name, or into a
 * Refused reason judged against the rig's layout.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.FolderNameValidator.FolderNameResult.Named
import com.taldarix.nightfront.processing.FolderNameValidator.FolderNameResult.Refused
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class FolderNameValidatorTest {
    private val layout = InboxRouting.RigLayout(RigFolder(Path.of("rig"), "rig"), "Done", "")

    @Test
    fun `a target name becomes its sanitized folder name unless the rig reserves it or a folder cannot hold it`() {
        // Leading and trailing dots and spaces are stripped, and the inner run of spaces collapses
        // to one.
        assertEquals(Named("M31 Andromeda"), FolderNameValidator.validate("..M31   Andromeda. .", layout))
        // Each character a folder cannot hold is quoted in the reason, in the order it appears.
        assertEquals(Refused("\"a:b?\" contains \":\" \"?\", which a folder name cannot hold — rename the target"),
            FolderNameValidator.validate("a:b?", layout))
        assertEquals(Refused("\"calibration library\": that is the rig's calibration library"),
            FolderNameValidator.validate("calibration library", layout))
        // Reserved names match ignoring case, so done clashes with the completed folder Done.
        assertEquals(Refused("\"done\": that is the rig's completed-projects folder"), FolderNameValidator.validate("done", layout))
        // A name that strips to nothing is refused, quoting the input as given.
        assertEquals(Refused("\" . \": a project needs a name"), FolderNameValidator.validate(" . ", layout))
    }
}
