package com.taldarix.nightfront.ui.components

/** The layers a chart row can show. */
enum class LayerKind { PLAN, ACTUAL, CLOUD, READINGS, SEEING, LOST }
