package com.taldarix.nightfront.processing

import java.nio.file.Path

/** The root folder that holds the projects. */
data class ProjectsRoot(val path: Path)
