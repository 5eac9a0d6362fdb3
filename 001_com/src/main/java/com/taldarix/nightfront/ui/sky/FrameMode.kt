package com.taldarix.nightfront.ui.sky

/** Whether framing creates a target, opens an existing one, or may do either. */
internal enum class FrameMode { CREATE, OPEN, EITHER }
