package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.WriteResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs a gallery write; a thrown failure becomes a Refused result carrying its
// message, so nothing is thrown across the call.
internal class RunCatchingCoroutine(private val action: () -> WriteResult<*>) {
    suspend fun run(): WriteResult<*> = withContext(Dispatchers.IO) {
        // A message-less exception falls back to toString(), so Refused always carries a reason.
        runCatching(action).getOrElse { WriteResult.Refused(it.message ?: it.toString()) }
    }
}
