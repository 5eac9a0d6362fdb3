/*
 * Two wrapper classes each hold a BlinkReviewer and a Path; each runSuspend suspends on the
 * reviewer's describeFolder for that path and returns its text unchanged.
 */
package com.taldarix.nightfront.ui

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class DescribeOriginalLambda(
    private val reviewer: BlinkReviewer,
    private val path: Path
) {
    suspend fun runSuspend(scope: CoroutineScope): String = reviewer.describeFolder(path)
}

class DescribeCopyLambda(
    private val reviewer: BlinkReviewer,
    private val path: Path
) {
    suspend fun runSuspend(scope: CoroutineScope): String = reviewer.describeFolder(path)
}
