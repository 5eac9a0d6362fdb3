package com.taldarix.nightfront.processing

/** A processing stage of a project, in workflow order. */
enum class ProjectStage { BLINK, ORGANIZE, CALIBRATE, REVIEW, ACCEPT, STACK, COMPLETE }
