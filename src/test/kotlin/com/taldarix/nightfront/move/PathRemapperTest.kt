/*
 * Checks how PathRemapper maps a path from the source machine onto the destination folders
 * answered for each source root.
 */
package com.taldarix.nightfront.move

import kotlin.test.Test
import kotlin.test.assertEquals

class PathRemapperTest {
    @Test
    fun `a Windows path maps under the deepest answered root, case-insensitively`() {
        val remapper = PathRemapper(
            "windows",
            listOf(
                PathRemapper.Answer("C:\\Astro", "/home/me/astro"),
                PathRemapper.Answer("C:\\Astro\\Projects", "/data/projects"),
                PathRemapper.Answer("D:\\Flats", null),
            ),
        )
        // Both C:\Astro and C:\Astro\Projects match. The deeper root wins, and the rest of the
        // path splits into M31 and light.fits even though the input is lower case.
        assertEquals(
            PathRemapper.Mapping.Mapped("C:\\Astro\\Projects", "/data/projects", listOf("M31", "light.fits")),
            remapper.mapPath("c:\\astro\\projects\\M31\\light.fits"),
        )
        // Forward slashes still match a Windows root. A root answered with null gives
        // RootUnanswered, not NoRoot.
        assertEquals(PathRemapper.Mapping.RootUnanswered("D:\\Flats"), remapper.mapPath("D:/Flats/a.xisf"))
        // No answered root is a prefix of a path on E:.
        assertEquals(PathRemapper.Mapping.NoRoot, remapper.mapPath("E:\\other\\x"))
        // On Linux the comparison keeps case and only / separates segments.
        assertEquals(PathRemapper.Mapping.NoRoot, PathRemapper("linux", listOf(PathRemapper.Answer("/Astro", "/a"))).mapPath("/astro/x"))
    }
}
