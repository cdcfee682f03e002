/*
 * Sets refreshing to true, suspends until loadPoints returns with the list, error and loading
 * holders, then sets refreshing back to false.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.PointRequest

internal suspend fun refreshPoints(
    refreshing: MutableState<Boolean>,
    items: MutableState<List<PointRequest>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    refreshing.value = true
    loadPoints(items, error, loading)
    refreshing.value = false
}
