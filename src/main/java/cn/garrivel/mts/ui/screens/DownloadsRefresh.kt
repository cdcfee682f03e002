/*
 * Loads the user's downloads from the API into Compose state, then clears the refreshing flag.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState

import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadRecord
import cn.garrivel.mts.data.Parsers

internal suspend fun refreshDownloads(
    records: MutableState<List<DownloadRecord>>,
    total: MutableState<Int>,
    refreshing: MutableState<Boolean>,
) {
    // A thrown error is swallowed, leaving the previous records and total untouched; refreshing is
    // still reset below.
    runCatching { Parsers.downloads(Api.get("/api/me/downloads")) }
        .onSuccess {
            records.value = it.first
            total.value = it.second
        }
    refreshing.value = false
}
