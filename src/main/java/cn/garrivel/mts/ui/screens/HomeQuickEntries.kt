/*
 * Builds the home screen's shortcut grid. ActionsItem wraps a fresh HomeQuickEntries in a padded
 * SectionCard and calls Content, which emits two rows of weighted QuickEntry tiles. Five tiles
 * pass their click to a callback supplied by the caller. The other two call QqLinks.open with the
 * held Context and a fixed URL string, and that is the only use of the Context. Nothing is
 * remembered across recompositions; every value comes from the constructor.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DynamicForm
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.People
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.garrivel.mts.ui.SectionCard
import cn.garrivel.mts.util.QqLinks

/** 首页：两行快捷入口，第二行末尾留一格空位。 */
internal class HomeQuickEntries(
    private val onOpenGuide: () -> Unit,
    private val onOpenMap: () -> Unit,
    private val onOpenForms: () -> Unit,
    private val onOpenResources: () -> Unit,
    private val context: Context,
    private val onOpenFeedback: () -> Unit,
) {
    @Composable
    fun Content() {
        // Content emits its two rows and the spacer between them as siblings, with no Column of
        // its own, so the enclosing content lambda decides how they stack.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each of the four tiles takes weight 1f, so they split the row width equally after
            // the three 4dp gaps (12dp in all) are removed.
            QuickEntry(
                title = "使用指南",
                icon = Icons.Outlined.MenuBook,
                modifier = Modifier.weight(1f),
                onClick = onOpenGuide,
            )
            QuickEntry(
                title = "服务器地图",
                icon = Icons.Outlined.Map,
                modifier = Modifier.weight(1f),
                onClick = onOpenMap,
            )
            QuickEntry(
                title = "申请表单",
                icon = Icons.Outlined.DynamicForm,
                modifier = Modifier.weight(1f),
                onClick = onOpenForms,
            )
            QuickEntry(
                title = "资源下载",
                icon = Icons.Outlined.Download,
                modifier = Modifier.weight(1f),
                onClick = onOpenResources,
            )
        }
        Spacer(modifier = Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lambda captures the constructor's context, so opening the group needs no Context
            // from the composition.
            QuickEntry(
                title = "玩家群",
                icon = Icons.Outlined.Forum,
                modifier = Modifier.weight(1f),
                onClick = { QqLinks.open(
                    context,
                    "https://qm.qq.com/q/ExampleGroup1"
                ) },
            )
            QuickEntry(
                title = "腾讯频道",
                icon = Icons.Outlined.People,
                modifier = Modifier.weight(1f),
                onClick = { QqLinks.open(
                    context,
                    "https://pd.qq.com/s/ExampleChannel1"
                ) },
            )
            QuickEntry(
                title = "意见反馈",
                icon = Icons.Outlined.Article,
                modifier = Modifier.weight(1f),
                onClick = onOpenFeedback,
            )
            // This weighted spacer takes the fourth slot, so the second row also has four equal
            // shares and three 4dp gaps, and its three tiles line up with the columns of the first
            // row.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/** 首页快捷入口卡片，参数即 HomeQuickEntries 的构造参数。 */
@Composable
internal fun ActionsItem(
    onOpenGuide: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenForms: () -> Unit,
    onOpenResources: () -> Unit,
    context: Context,
    onOpenFeedback: () -> Unit,
) {
    // The padding sits outside the card, 12dp at the sides and 4dp above and below, the same as
    // the status card on the home screen.
    SectionCard(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        // A new instance is built on every recomposition, which is cheap because it only holds
        // references.
        HomeQuickEntries(onOpenGuide, onOpenMap, onOpenForms, onOpenResources, context, onOpenFeedback).Content()
    }
}
