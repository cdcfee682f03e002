/*
 * Three account-settings screens built with Jetpack Compose, each keeping its own remembered state
 * and talking to the server through Api and Parsers. The feedback and deletion screens fetch their
 * current server record once in a LaunchedEffect and show LoadingBox until it arrives, then render
 * a form; the password screen has no load step. Each submit path sets a busy flag before launching
 * a coroutine on the composition's scope, and that flag blocks repeat taps until the request
 * finishes. The deletion screen hands its confirmation input to the private DeletionSubmit,
 * passing state down and receiving changes back through callbacks.
 */
package cn.garrivel.mts.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DeletionInfo
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.launch

// ---------- 我的反馈（可改 + 上次更新时间）----------
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    // Zero means no known update time, and the "上次更新" line stays hidden while it holds that value.
    val updatedAt = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loading.value = true
        // runCatching swallows both network and parse failures, so a failed load shows an empty
        // editable form rather than an error.
        val feedback = runCatching { Parsers.feedback(Api.get("/api/me/feedback")) }.getOrNull()
        // A null result yields empty content and a zero timestamp, which looks the same as a user
        // who has never submitted feedback.
        content.value = feedback?.content ?: ""; updatedAt.value = feedback?.updatedAt ?: 0L
        loading.value = false
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("我的反馈", "提交给管理员，可随时修改", onBack)
        if (loading.value) LoadingBox("反馈加载中…") else {
            Surface(Modifier.fillMaxWidth().padding(14.dp), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(16.dp)) {
                    OutlinedTextField(content.value, { content.value = it }, modifier = Modifier.fillMaxWidth().height(150.dp),
                        placeholder = { Text("写下你的反馈与建议…") }, shape = RoundedCornerShape(10.dp))
                    // This is true only after a loaded record carried a positive updatedAt or
                    // after a successful submit in this session.
                    if (updatedAt.value > 0L) {
                        Spacer(Modifier.height(6.dp))
                        Text("上次更新：${Parsers.timeAgo(updatedAt.value)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(14.dp))
                    // Whitespace is trimmed only for the length check, so "  ab  " counts as 2
                    // characters and is rejected. The text is still sent exactly as typed at 75,
                    // surrounding spaces included.
                    Button(onClick = {
                        if (busy.value) return@Button
                        if (content.value.trim().length < 5) { Toast.makeText(ctx, "反馈内容至少 5 个字", Toast.LENGTH_SHORT).show(); return@Button }
                        busy.value = true
                        scope.launch {
                            try {
                                val r = Api.postJson("/api/me/feedback", mapOf("content" to content.value))
                                if (r.ok()) {
                                    // The device clock supplies the new timestamp, so the label
                                    // updates at once without fetching the record again.
                                    updatedAt.value = System.currentTimeMillis()
                                    Toast.makeText(ctx, "反馈已提交到管理后台", Toast.LENGTH_SHORT).show()
                                } else Toast.makeText(ctx, r.err(), Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) { Toast.makeText(ctx, "提交失败：${e.message}", Toast.LENGTH_SHORT).show() }
                            // This runs after both the success and the failure paths, because the
                            // catch handles the exception and does not rethrow it.
                            busy.value = false
                        }
                    }, modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !busy.value,
                        shape = RoundedCornerShape(12.dp)) { Text(if (busy.value) "提交中…" else "提交反馈") }
                }
            }
        }
    }
}

// ---------- 修改密码 ----------
@Composable
fun PasswordScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val old = remember { mutableStateOf("") }
    val new1 = remember { mutableStateOf("") }
    val new2 = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // One message slot carries both validation errors and the success text, and the colour at 115
    // is the only thing that tells them apart.
    val msg = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("修改密码", onBack = onBack)
        Surface(Modifier.fillMaxWidth().padding(14.dp), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                OutlinedTextField(old.value, { old.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("原密码") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(new1.value, { new1.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("新密码（至少 6 位）") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(new2.value, { new2.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("确认新密码") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)
                msg.value?.let {
                    Spacer(Modifier.height(8.dp))
                    // The colour is chosen by exact string equality with the text set at 130, so
                    // changing one of those strings without the other turns the success message
                    // red.
                    Text(it, color = if (it == "密码已修改") MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                Spacer(Modifier.height(14.dp))
                // The checks run in order and the first one that fails sets the message. For
                // example, new1 "abc" with new2 "abd" reports the 6-character rule, not the
                // mismatch. The old password only has to be non-blank, but spaces do count toward
                // the new password's length.
                Button(onClick = {
                    if (busy.value) return@Button
                    if (old.value.isBlank()) { msg.value = "请输入原密码"; return@Button }
                    if (new1.value.length < 6) { msg.value = "新密码至少 6 位"; return@Button }
                    if (new1.value != new2.value) { msg.value = "两次输入的新密码不一致"; return@Button }
                    busy.value = true; msg.value = null
                    scope.launch {
                        try {
                            val r = Api.postJson("/api/me/password", mapOf("old_password" to old.value, "new_password" to new1.value))
                            if (r.ok()) {
                                // The fields are emptied only on success; after a failure they
                                // keep their values so the user can correct them and try again.
                                old.value = ""; new1.value = ""; new2.value = ""
                                msg.value = "密码已修改"
                            } else msg.value = r.err()
                        } catch (e: Exception) { msg.value = "修改失败：${e.message}" }
                        busy.value = false
                    }
                }, modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !busy.value,
                    shape = RoundedCornerShape(12.dp)) { Text(if (busy.value) "提交中…" else "提交") }
            }
        }
    }
}

// ---------- 账号注销 ----------
@Composable
fun DeletionScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<DeletionInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The same phrase is displayed as the prompt, compared against the input in DeletionSubmit,
    // and sent as the confirm value at 161.
    val needed = "我确认永久删除账户"
    LaunchedEffect(Unit) {
        loading.value = true
        // If the request or the parse fails, info is null, and the when at 179 then falls through
        // to the submission form.
        info.value = runCatching { Parsers.deletion(Api.get("/api/me/deletion")) }.getOrNull()
        loading.value = false
    }
    // This local function is created again on every composition but captures the state holders, so
    // it always reads their current values.
    fun submit() {
        busy.value = true
        scope.launch {
            try {
                // The fixed phrase is posted rather than the user's text; the only place the typed
                // text must match is the button's enabled check.
                val r = Api.postJson("/api/me/deletion", mapOf("confirm" to needed))
                if (r.ok()) {
                    Toast.makeText(ctx, "注销申请已提交", Toast.LENGTH_SHORT).show()
                    // The status is fetched again so a new "pending" status switches the view to
                    // the waiting message. If this fetch fails, info becomes null and the form
                    // appears again.
                    info.value = runCatching { Parsers.deletion(Api.get("/api/me/deletion")) }.getOrNull()
                } else Toast.makeText(ctx, r.err(), Toast.LENGTH_SHORT).show()
                // Busy is cleared separately here and in the catch, so both the normal path and
                // the exception path unlock the button.
                busy.value = false
            } catch (e: Exception) { Toast.makeText(ctx, "提交失败：${e.message}", Toast.LENGTH_SHORT).show(); busy.value = false }
        }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("注销账户", onBack = onBack)
        if (loading.value) LoadingBox("状态加载中…") else {
            Surface(Modifier.fillMaxWidth().padding(14.dp), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(16.dp)) {
                    Text("注销后账户、下载记录、积分与兑换记录将被永久删除，且无法恢复。",
                        color = MaterialTheme.colorScheme.error, fontSize = 13.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(14.dp))
                    // The status string alone chooses between the waiting notice, the rejection
                    // notice followed by the form, and the plain form.
                    val st = info.value?.status
                    when {
                        st == "pending" -> {
                            Text("已提交注销申请，正在等待管理员审核", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(6.dp))
                            // The !! cannot throw here, because st equal to "pending" means
                            // info.value was non-null when st was read.
                            Text("申请时间：${Parsers.timeAgo(info.value!!.createdAt)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                        }
                        st == "rejected" -> {
                            Text("上次的注销申请已被管理员驳回，如有疑问请联系管理员", fontSize = 13.sp)
                            Spacer(Modifier.height(14.dp))
                            DeletionSubmit(confirm.value, needed, busy.value, { confirm.value = it }, { submit() })
                        }
                        else -> {
                            DeletionSubmit(confirm.value, needed, busy.value, { confirm.value = it }, { submit() })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless confirmation form: it shows the required phrase and a text field, and its button stays
 * disabled until the trimmed input equals that phrase and no request is running. The caller owns
 * both the text and the busy state.
 */
@Composable
private fun DeletionSubmit(
    confirmText: String,
    required: String,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    Column {
        Text("请输入下面这句话以确认：", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(required, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(confirmText, onValueChange, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(required, fontSize = 12.sp) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true, shape = RoundedCornerShape(10.dp))
        Spacer(Modifier.height(14.dp))
        // The comparison trims the input, so " 我确认永久删除账户 " enables the button, while a phrase
        // missing any character does not.
        OutlinedButton(onSubmit, modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = !busy && confirmText.trim() == required, shape = RoundedCornerShape(12.dp)) {
            Text(if (busy) "提交中…" else "提交注销申请", color = MaterialTheme.colorScheme.error)
        }
    }
}
