package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ServerStatus

// Forces a fresh server status fetch; failures are ignored and leave the state unchanged.
suspend fun refreshServerStatus(status: MutableState<ServerStatus?>) {
    runCatching {
        // Assigned only after both the fetch and the parse succeed, so a partial failure never
        // clears it.
        status.value = Parsers.serverStatus(Api.get("/api/server-status?force=1"))
    }
}
