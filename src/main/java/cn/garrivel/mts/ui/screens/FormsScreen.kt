/*
 * Shows the signed-in user's list of application forms, fetched from the API whenever the
 * session's login state changes. Two remembered states hold the list and a loading flag. The
 * effect fills them, and the body picks one view from them: a login prompt, a loading box, an
 * empty box or a list of cards. Tapping a card passes that form's id to onOpenForm, and the
 * header's back action is shown only when onBack is supplied.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.FormSummary
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.ScreenHeader
import cn.garrivel.mts.ui.SessionViewModel

@Composable
fun FormsScreen(
    session: SessionViewModel,
    onOpenLogin: () -> Unit,
    onOpenForm: (Long) -> Unit,
    onBack: (() -> Unit)? = null
) {
    // Starts empty, so the header count reads 0 until a fetch succeeds.
    val forms = remember { mutableStateOf<List<FormSummary>>(emptyList()) }
    // Starts true, so a signed-in user's first frame shows the loading box rather than the empty
    // box.
    val loading = remember { mutableStateOf(true) }

    // Keyed on the login flag, so the effect restarts when the flag flips and any fetch still in
    // flight is cancelled; signing in always triggers a fresh fetch.
    LaunchedEffect(session.loggedIn) {
        if (!session.loggedIn) {
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        // Any failure in the request or the parsing falls back to an empty list, so errors show as
        // the empty box and the header count becomes 0.
        forms.value = runCatching { Parsers.forms(Api.get("/api/forms")) }.getOrDefault(emptyList())
        loading.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The count follows the current list, so it also reads 0 while signed out, while first
        // loading and after a failed fetch.
        ScreenHeader("申请表单", "共 ${forms.value.size} 个表单", onBack)

        // The branch order matters: the login check comes first so a signed-out user never sees
        // loading or a stale list, and loading comes before the empty check so the empty box never
        // flashes during a fetch.
        when {
            !session.loggedIn -> Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("表单需要登录后填写", fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Text("登录后可查看并提交表单", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onOpenLogin, shape = RoundedCornerShape(12.dp)) { Text("去登录") }
            }
            loading.value -> LoadingBox("表单加载中…")
            forms.value.isEmpty() -> EmptyBox("暂无表单")
            else -> LazyColumn(
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are keyed by form id, and Compose requires keys to be unique, so duplicate
                // ids from the server would fail here.
                items(forms.value, key = { it.id }) { form ->
                    Card(
                        onClick = { onOpenForm(form.id) },
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(46.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                                contentAlignment = Alignment.Center
                            ) { Text("📝") }
                            Spacer(Modifier.width(12.dp))
                            // The weight gives the text column all remaining width, which keeps
                            // the arrow pinned to the card's right edge even when names are long.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(form.title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(3.dp))
                                Text("点击填写", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 22.sp)
                        }
                    }
                }
            }
        }
    }
}
