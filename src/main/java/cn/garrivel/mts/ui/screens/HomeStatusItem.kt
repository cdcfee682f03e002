/*
 * Shows the server status card on the home list without the home screen keeping a MutableState of
 * its own. StatusItem wraps the current status and its callback in a SetterState, and
 * HomeStatusItem passes that state, with the scope, to ServerStatusCard inside a padded
 * SectionCard.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.garrivel.mts.data.ServerStatus
import cn.garrivel.mts.ui.SectionCard

import kotlinx.coroutines.CoroutineScope

/** 首页：服务器状态卡片。 */
internal class HomeStatusItem(
    private val status: MutableState<ServerStatus?>,
    private val scope: CoroutineScope,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            ServerStatusCard(
                status = status,
                scope = scope,
            )
        }
    }
}

/** 首页调用入口：当前状态和回写函数包成 MutableState 交给 HomeStatusItem，刷新结果经回调写回首页。 */
@Composable
internal fun LazyItemScope.StatusItem(status: ServerStatus, scope: CoroutineScope, onStatus: (ServerStatus?) -> Unit) {
    // Content is an extension declared inside HomeStatusItem, so it needs both that instance and
    // the LazyItemScope as receivers, and with supplies the first.
    with(HomeStatusItem(SetterState(status, onStatus), scope)) { Content() }
}

/** 读出构造时的值、写入转给 onSet 的 MutableState，给按 MutableState 取参的首页卡片用。 */
internal class SetterState<T>(private val current: T, private val onSet: (T) -> Unit) : MutableState<T> {
    /**
     * A write does not change what is read. After value = null, onStatus(null) runs, but reads
     * still return the old status until the caller recomposes with a new one.
     */
    override var value: T
        get() = current
        set(v) = onSet(v)
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onSet
}
