/*
 * Lists three drag behaviours: Move, ResizeStart and ResizeEnd.
 */
package com.taldarix.nightfront.ui.components

internal enum class DragMode {
    Move,
    ResizeStart,
    ResizeEnd
}
