package com.taldarix.nightfront.ui.sky

/** What the sky screen shows. */
enum class ViewMode { MAP, GRID, FRAME }
