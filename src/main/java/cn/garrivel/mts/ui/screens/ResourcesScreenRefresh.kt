/*
 * Reloads the resource list from the API and raises both flags only while the request runs.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState

import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ResourceItem

private suspend fun refreshResources(refreshing: MutableState<Boolean>, loading: MutableState<Boolean>, all: MutableState<List<ResourceItem>>) {
    refreshing.value = true
    loading.value = true
    // A network or parse failure leaves an empty list. The result is sorted by lowercased
    // filename, so "b", "A", "c" becomes "A", "b", "c".
    all.value = runCatching { Parsers.resources(Api.get("/api/resources")) }.getOrDefault(emptyList()).sortedBy { it.filename.lowercase() }
    loading.value = false
    refreshing.value = false
}
