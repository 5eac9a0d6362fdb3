package com.taldarix.nightfront.ninalog

/** Whether a node is a single executed item or a container bracketing other nodes. */
enum class SpanKind { ITEM, CONTAINER }
