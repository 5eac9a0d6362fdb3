/*
 * Carries a project line's text, one of three tones, and hasProject.
 */
package com.taldarix.nightfront.ui

data class ProjectLine(val text: String, val tone: Tone, val hasProject: Boolean) {
    enum class Tone { NORMAL, NOTE, WARNING }
}
