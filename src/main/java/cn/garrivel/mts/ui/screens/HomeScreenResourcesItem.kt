/*
 * Renders the home screen's latest-resources card inside a lazy list. ResourcesItem wraps plain
 * values and callbacks into state holders, HomeScreenResourcesItem keeps them, and its content
 * lambda builds the SectionCard whose body is LatestResourcesList, one row per resource. The
 * pending and agreement holders pass unchanged down to requestDownload, so whatever that call
 * writes reaches the holders supplied by the caller.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ResourceItem
import cn.garrivel.mts.ui.SectionCard
import cn.garrivel.mts.ui.SessionViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the card's inputs so that content can later be invoked with whatever LazyItemScope
 * receiver the list supplies.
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
            Modifier.padding(12.dp, 4.dp),
            "最新资源",
            { LatestResourcesAction(onOpenResources) },
            {
                // The same holder objects are handed down rather than their values, so writes made
                // further down act on the caller's holders.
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

/** 首页调用入口：列表按值传入，待下载项与协议文本的回写函数经 SetterState 交给卡片。 */
@Composable
internal fun LazyItemScope.ResourcesItem(
    onOpenResources: () -> Unit,
    resources: List<ResourceItem>,
    session: SessionViewModel,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    onPending: (ResourceItem?) -> Unit,
    onAgreement: (String) -> Unit,
) {
    // The resources holder gets an empty setter lambda, so only pending and agreement carry writes
    // back through their callbacks; content(this) runs the lambda with this item scope as its
    // receiver.
    HomeScreenResourcesItem(onOpenResources, SetterState(resources) {}, session, onOpenLogin, scope,
        SetterState(null, onPending), SetterState("", onAgreement)).content(this)
}

/** 卡片标题行右侧的“全部”入口，打开资源页。 */
@Composable
internal fun LatestResourcesAction(onOpenResources: () -> Unit) {
    // Only the text itself is clickable, not the whole title row.
    Text("全部 ›", modifier = Modifier.clickable { onOpenResources() }, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
}

/** 最新资源行：文件名、类型与大小，“下载”走 requestDownload（登录 → 协议确认）。 */
@Composable
internal fun LatestResourcesList(
    resources: MutableState<List<ResourceItem>>,
    session: SessionViewModel,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    pending: MutableState<ResourceItem?>,
    agreement: MutableState<String>,
) {
    Column {
        // The list is read during composition; an empty list draws an empty column with no
        // placeholder.
        resources.value.forEach { item ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column whatever width the button leaves, which keeps
                // the button at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(item.filename, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Extension and size are derived from the item by Parsers at draw time.
                    Text("${Parsers.extension(item.filename)} · ${Parsers.formatSize(item.size)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                // Each button captures its own item, so requestDownload receives the tapped row
                // together with the shared holders.
                TextButton(onClick = { requestDownload(session, onOpenLogin, scope, pending, agreement, item) }) { Text("下载") }
            }
        }
    }
}
