package com.taldarix.nightfront.mosaic

object ScopeDescriptions {

    /**
     * Every scope except Rig counts as system-wide, including any scope added later.
     */
    fun isSystemWide(scope: SettingScope): Boolean = scope != SettingScope.Rig

    /**
     * What editing [scope] actually changes, in prose, for exactly this system — so a
     * system-wide scope names the equipment it describes rather than implying the edit stays
     * at the computer it is made on.
     */
    fun describeScope(scope: SettingScope, name: String): String {
        // Only an empty name falls back to the generic phrase.
        val system = if (name.isEmpty()) "this imaging system" else "\"" + name + "\""
        return when (scope) {
            SettingScope.Rig ->
                "The rig folder that serves " + system + ", under the Projects root. Its " +
                    "settings are written into that folder's nightfront-processing.json, so they " +
                    "travel with the data."
            SettingScope.Import ->
                system + " only — each rig's lights arrive in their own folder, so another " +
                    "rig's download folder is its own."
            SettingScope.Calibration ->
                system + " only — master flat integration and image calibration describe this " +
                    "camera and optics, not this computer or a rig folder."
            SettingScope.Stacking ->
                system + " only — the stacking recipe describes this camera and optics, and " +
                    "every option can be overridden per project."
        }
    }

    /**
     * The system's name, trimmed and quoted, or a stand-in phrase when the name is blank.
     */
    fun quotedSystemName(name: String): String =
        if (name.isBlank()) "this untitled imaging system" else "\"" + name.trim() + "\""

    /**
     * The rig-folder count line for a system, phrased so it still reads when the system has
     * no name. The hint on linking a folder appears only when there are none and
     * [showLinkHint] is set.
     */
    fun summarizeRigFolders(rigFolderCount: Int, name: String, showLinkHint: Boolean): String {
        val sb = StringBuilder()
        // "(s)" stands in for pluralising, so one text covers every count. Example: (0, "  ",
        // true) gives "0 rig folder(s) serve this untitled imaging system — name it on the Imaging
        // System page, then link one in Processing › Settings › Rig".
        sb.append(rigFolderCount.toString() + " rig folder(s) serve " + quotedSystemName(name))
        if (rigFolderCount == 0 && showLinkHint) {
            // A blank name gets the extra step of naming the system before linking a folder.
            if (name.isBlank()) {
                sb.append(" — name it on the Imaging System page, then link one in Processing › Settings › Rig")
            } else {
                sb.append(" — link one in Processing › Settings › Rig")
            }
        }
        return sb.toString()
    }

    /** The note explaining that [from]'s Calibration and Stacking settings are replaced by [to]'s. */
    fun replacementNote(from: String, to: String): String {
        return "Replaces " + quotedSystemName(from) + "'s Calibration and Stacking settings " +
            "(master flat integration, cosmetic correction and stacking) with " + to + "'s. " +
            "The values are copied, not linked — editing " + to + " later will not change them " +
            "here. The Import settings are not copied: each rig's lights arrive in their own folder."
    }
}
