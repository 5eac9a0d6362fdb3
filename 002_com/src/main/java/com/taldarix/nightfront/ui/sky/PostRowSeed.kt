package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.PostRowInput
import java.nio.file.Path

// Pairs an image path with the post-row input it starts with.
data class PostRowSeed(val path: Path, val input: PostRowInput)
