package com.taldarix.nightfront.ui.sky

/** The stages of the viewer's flow. */
private enum class ViewStage { START, PICKER, MID, FIELD, ZOOM }
