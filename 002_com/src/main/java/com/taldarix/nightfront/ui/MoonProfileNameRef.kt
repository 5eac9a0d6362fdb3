/*
 * Maps a target name to the owner's default moon profile name.
 */
package com.taldarix.nightfront.ui

internal class MoonProfileNameRef(
    private val owner: ConfigTargetList,
) : (String) -> String {
    override fun invoke(name: String): String = owner.defaultMoonProfileNameFor(name)
}
