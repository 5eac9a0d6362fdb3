package com.taldarix.nightfront.processing

/**
 * A mosaic whose panels were renamed. Each panel records its stored (pre-rename) [Panel.oldName], the [Panel.targetId]
 * of its target and its [Panel.panelLabel]. The renamed name is not recorded here; the planner resolves it against the
 * target list, matching a panel to its target by id first and falling back to its label.
 */
data class MosaicRenamed(val mosaicId: String, val panels: List<Panel>) {
    /**
     * When both targetId and panelLabel are null, the panel can never match and is dropped.
     */
    data class Panel(val targetId: String?, val panelLabel: String?, val oldName: String)
}
