package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.SectionCard
import cn.garrivel.mts.ui.SessionViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the callbacks and state holders that the lazy list item needs, so the item content can
 * be built from one object instead of capturing each value separately.
 */
internal class HomeScreenResourcesItem(
    private val onOpenResources: () -> Unit,
    private val resources: MutableState<List<ResourceItem>>,
    private val session: SessionViewModel,
    private val onOpenLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val pending: MutableState<ResourceItem?>,
    private val agreement: MutableState<String>,
) {
    // Lazy list item showing the "latest resources" section card
    val content: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            Modifier.Companion.padding(12.dp, 4.dp),
            "最新资源",
            { LatestResourcesContent(onOpenResources) },
            {
                // The MutableState holders are passed themselves, not their current values, so the
                // list works on the same state the caller owns.
                LatestResourcesList(
                    resources,
                    session,
                    onOpenLogin,
                    scope,
                    pending,
                    agreement
                )
            },
        )
    }
}
