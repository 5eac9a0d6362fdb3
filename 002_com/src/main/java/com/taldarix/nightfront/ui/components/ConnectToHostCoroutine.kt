package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ui.RemoteServerSettings
import com.taldarix.nightfront.mosaic.Workspace
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope

internal class ConnectToHostCoroutine(
    private val workspace: Workspace,
    private val host: String,
    private val settings: RemoteServerSettings,
    private val key: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // InetSocketAddress resolves the host here, and throws if the port lies outside 0..65535.
        workspace.startListenerAt(
            InetSocketAddress(host, settings.effectivePort()),
            key
        )
    }
}
