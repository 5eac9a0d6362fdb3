package com.taldarix.nightfront.ui

/**
 * Picks a name not already present in [existing], appending " 2", " 3", ... to [text] until the
 * name is unused. [text] alone is returned if it is already unused.
 *
 * [mode] chooses how two names are compared; the default is [MatchMode.EXACT].
 */
fun uniqueName(text: String, existing: Iterable<String>, mode: MatchMode = MatchMode.EXACT): String {
    // Copied once, because the check below may scan the names many times and an Iterable may not
    // allow a second pass.
    val taken = existing.toList()
    if (taken.none { mode.matches(it, text) }) return text
    var n = 2
    // For "Scope" with "Scope" and "Scope 2" taken, this returns "Scope 3".
    while (taken.any { mode.matches(it, "$text $n") }) n++
    return "$text $n"
}
