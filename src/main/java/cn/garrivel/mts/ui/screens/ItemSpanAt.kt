/*
 * Adapts a per-item span function into an index-based grid span lookup over a fixed item list.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import cn.garrivel.mts.data.ResourceItem

class ItemSpanAt(
    val span: (LazyGridItemSpanScope, ResourceItem) -> GridItemSpan,
    private val items: List<ResourceItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
