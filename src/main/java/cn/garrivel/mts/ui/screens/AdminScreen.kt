/*
 * An admin console over the site's admin endpoints. It loads users, announcements, forms,
 * resources and deletion requests into separate states and shows one list per tab. post and remove
 * send a change and, on success, bump a shared reloadKey; the LaunchedEffect keyed on it then
 * fetches every list again. A failed action becomes a toast and a failed load becomes an error
 * box. Announcements are edited in an inline card whose field states AdminScreen owns, and only
 * super admins get the create button.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.SectionCard
import cn.garrivel.mts.ui.SessionViewModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 短提示，管理页各操作共用。 */
internal fun toast(context: Context, text: String) = context.popup(text)

/** POSTs body to path; on success bumps reloadKey so every list loads again, on failure toasts the site's message. */
internal suspend fun post(reloadKey: MutableIntState, context: Context, path: String, body: JSONObject): Boolean =
    runCatching { Api.post(path, body) }
        .onSuccess { reloadKey.intValue++ }
        .onFailure { toast(context, "操作失败：${it.message ?: "未知错误"}") }
        .isSuccess

/** DELETEs path; the same reload and failure toast as post. */
internal suspend fun remove(reloadKey: MutableIntState, context: Context, path: String): Boolean =
    runCatching { Api.delete(path) }
        .onSuccess { reloadKey.intValue++ }
        .onFailure { toast(context, "操作失败：${it.message ?: "未知错误"}") }
        .isSuccess

// 管理列表接口都回 {"items": [...]}
private suspend fun adminRows(path: String): List<JSONObject> {
    // Api.get throws on a non-2xx answer, which ends the whole load in AdminScreen; a body without
    // "items" gives an empty list.
    val arr = JSONObject(Api.get(path)).optJSONArray("items") ?: JSONArray()
    // optJSONObject returns null for an entry that is not an object, and mapNotNull drops it, so
    // [{"id":1}, 5] gives one row.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

// 管理后台：用户、公告（超级管理员可增改删）、表单与资源删除、注销申请审核
@Composable
fun AdminScreen(session: SessionViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from the session state, so the header subtitle and the create button follow role
    // changes on recomposition.
    val superAdmin = session.state.role == "super_admin"
    // Only post and remove change this; each success adds one and restarts the load effect.
    val reloadKey = remember { mutableIntStateOf(0) }
    // An index into the five tab titles; 4 and anything above it fall to the deletion list.
    val tab = remember { mutableIntStateOf(0) }
    // Users are mapped to AdminUser when loaded; the other lists keep raw JSONObject rows and read
    // their fields while drawing.
    val users = remember { mutableStateOf(emptyList<AdminUser>()) }
    val announcements = remember { mutableStateOf(emptyList<JSONObject>()) }
    val forms = remember { mutableStateOf(emptyList<JSONObject>()) }
    val resources = remember { mutableStateOf(emptyList<JSONObject>()) }
    val deletions = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Starts true, so the first frame shows the spinner before any list arrives.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // 公告编辑器：editingAnn 为空时新建（id 0）
    val showAnnEditor = remember { mutableStateOf(false) }
    val editingAnn = remember { mutableStateOf<JSONObject?>(null) }
    // These field states are filled by openEditor and passed to AnnouncementSaveButton, so they
    // keep their values while the card is hidden.
    val annTitle = remember { mutableStateOf("") }
    val annContent = remember { mutableStateOf("") }
    val annActive = remember { mutableStateOf(true) }
    val annPinned = remember { mutableStateOf(false) }

    // 任一操作成功都会让 reloadKey 加一，从而重新拉取全部列表
    LaunchedEffect(reloadKey.intValue) {
        // The error is cleared before each load, so a later success removes the box left by an
        // earlier failure.
        loading.value = true
        error.value = null
        runCatching {
            // The lists are fetched one after another; a failure partway leaves the lists already
            // fetched updated and the rest as they were.
            users.value = adminRows("/api/admin/users").map {
                // A blank username falls back to the email, so an account without a username still
                // shows a name.
                AdminUser(it.optLong("id"), it.optString("username").ifBlank { it.optString("email") }, it.optString("role"),
                    it.optInt("status"), it.optBoolean("email_verified"))
            }
            announcements.value = adminRows("/api/admin/announcements")
            forms.value = adminRows("/api/admin/forms")
            resources.value = adminRows("/api/admin/resources")
            deletions.value = adminRows("/api/admin/deletion-requests")
        }.onFailure {
            // reloadKey 再次变化时旧的加载被取消，不算失败
            if (it is CancellationException) throw it
            error.value = "管理数据加载失败：${it.message}"
        }
        // Skipped when the load is cancelled, because the exception is rethrown; the restarted run
        // sets loading again itself.
        loading.value = false
    }

    // Pre-fills the editor from the row, or blanks it for null. For example, a row with is_active
    // 0 and is_pinned 1 gives active false and pinned true, while a new announcement starts active
    // and unpinned.
    val openEditor: (JSONObject?) -> Unit = { ann ->
        editingAnn.value = ann
        annTitle.value = ann?.optString("title") ?: ""
        annContent.value = ann?.optString("content") ?: ""
        annActive.value = ann == null || ann.optInt("is_active") == 1
        annPinned.value = ann?.optInt("is_pinned") == 1
        showAnnEditor.value = true
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader("管理后台", if (superAdmin) "超级管理员" else "管理员", onBack)
        val titles = listOf("用户", "公告", "表单", "资源", "注销申请")
        ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 8.dp) {
            titles.forEachIndexed { i, t -> Tab(tab.intValue == i, { tab.intValue = i }, text = { Text(t) }) }
        }
        when {
            // The spinner replaces the content only while no users are loaded yet; on a reload the
            // old lists stay on screen until the new ones arrive.
            loading.value && users.value.isEmpty() -> LoadingBox("加载中…")
            // Checked after the loading case, so a failed reload replaces every tab with the
            // message until a later load succeeds.
            error.value != null -> EmptyBox(error.value!!)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (tab.intValue) {
                    0 -> adminList(users.value, "暂无用户") { u ->
                        AdminRow("#${u.id} ${u.name}", "${u.role} · ${if (u.status == 1) "正常" else "已停用"} · ${if (u.verified) "邮箱已验证" else "邮箱未验证"}")
                    }
                    1 -> {
                        // Only super admins see this button; it opens the editor empty through
                        // openEditor(null).
                        if (superAdmin) item { Button({ openEditor(null) }, Modifier.fillMaxWidth()) { Text("新建公告") } }
                        // 公告编辑卡片：标题、内容、显示与置顶；保存成功后收起
                        if (showAnnEditor.value) item {
                            // The card title tells editing from creating by whether editingAnn
                            // holds a row.
                            SectionCard(title = if (editingAnn.value != null) "编辑公告" else "新建公告") {
                                OutlinedTextField(annTitle.value, { annTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
                                OutlinedTextField(annContent.value, { annContent.value = it }, Modifier.fillMaxWidth(), label = { Text("内容") }, minLines = 3)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AnnFlag("显示", annActive)
                                    AnnFlag("置顶", annPinned)
                                    Spacer(Modifier.weight(1f))
                                    // Cancel only hides the card; the typed values stay in their
                                    // states until openEditor fills them again.
                                    TextButton({ showAnnEditor.value = false }) { Text("取消") }
                                    AnnouncementSaveButton(scope, context, annTitle, annContent, editingAnn, annActive, annPinned, reloadKey, showAnnEditor)
                                }
                            }
                        }
                        adminList(announcements.value, "暂无公告") { ann ->
                            AdminCard {
                                // Deleting launches in the screen's coroutine scope with the
                                // announcement's id.
                                AnnouncementItemContent(ann, superAdmin, openEditor) { id -> scope.launch { deleteAnnouncement(id, reloadKey, context) } }()
                            }
                        }
                    }
                    2 -> adminList(forms.value, "暂无表单") { f ->
                        AdminRow(f.optString("title"), Parsers.timeAgo(f.optLong("created_at"))) {
                            // The title is passed along with the id, and the delete runs in the
                            // screen's scope.
                            TextButton({ scope.launch { deleteForm(f.optLong("id"), f.optString("title"), reloadKey, context) } }) { Text("删除") }
                        }
                    }
                    3 -> adminList(resources.value, "暂无资源") { r ->
                        AdminRow(r.optString("filename"), Parsers.formatSize(r.optLong("size"))) {
                            // Each delete runs in the rememberCoroutineScope scope, so leaving the
                            // screen cancels it.
                            TextButton({ scope.launch { deleteResource(r.optLong("id"), reloadKey, context) } }) { Text("删除") }
                        }
                    }
                    else -> adminList(deletions.value, "暂无注销申请") { d ->
                        val status = d.optString("status")
                        // A blank username falls back to the email; the known statuses get labels,
                        // and any other status is shown as the site sent it.
                        AdminRow(d.optString("username").ifBlank { d.optString("email") },
                            "${d.optString("email")} · ${when (status) { "pending" -> "待审核"; "rejected" -> "已驳回"; "approved" -> "已通过"; else -> status }} · ${Parsers.timeAgo(d.optLong("created_at"))}") {
                            // Decisions are offered only for pending requests; false rejects the
                            // request and true approves it.
                            if (status == "pending") {
                                TextButton({ scope.launch { decideDeletionRequest(d.optLong("id"), false, reloadKey, context) } }) { Text("驳回") }
                                TextButton({ scope.launch { decideDeletionRequest(d.optLong("id"), true, reloadKey, context) } }) { Text("通过") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * An empty list becomes a single placeholder item, so each tab shows its own empty message instead
 * of nothing.
 */
private fun <T> LazyListScope.adminList(rows: List<T>, empty: String, row: @Composable (T) -> Unit) {
    if (rows.isEmpty()) item { EmptyBox(empty) } else items(rows) { row(it) }
}

@Composable
private fun AdminCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), MaterialTheme.colorScheme.surface) { content() }
}

@Composable
private fun AdminRow(title: String, subtitle: String, actions: @Composable () -> Unit = {}) {
    AdminCard {
        // weight(1f) on the text column keeps the actions at the right end, however long the title
        // is.
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            actions()
        }
    }
}

@Composable
private fun AnnFlag(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox writes straight into the caller's state, so the editor reads the choice
        // without a callback.
        Checkbox(state.value, { state.value = it })
        Text(label, fontSize = 13.sp)
    }
}
