/*
 * Builds the email-code registration screen. RegisterScreen creates every piece of form state as
 * remembered MutableState and hands it, with a coroutine scope and context, to
 * RegisterScreenContent, whose result is invoked inside a scrolling column. The helpers below
 * report back only through callbacks or the states passed to them, so the caller decides where
 * busy flags and messages live. showAgreement writes agreementTitle and agreementText, and a
 * non-empty title is what makes the dialog at the bottom appear.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 注册页：邮箱验证码 + 密码 + 两份协议（表单主体为 RegisterScreenContent）。 */
@Composable
fun RegisterScreen(onBack: () -> Unit, onRegistered: () -> Unit) {
    // State lives here, not in the form, so the agreement dialog below can read the same title and
    // text states that the form's links write.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val agreeEula = remember { mutableStateOf(false) }
    val agreementTitle = remember { mutableStateOf("") }
    val agreementText = remember { mutableStateOf("") }
    val agreePrivacy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("注册账号", "使用邮箱验证码注册", onBack)
        // The trailing () invokes whatever RegisterScreenContent returns. The states are passed as
        // MutableState objects so the content can write them back.
        RegisterScreenContent(scope, context, onRegistered, email, code, busy, countdown, message, password, confirm,
            agreeEula, agreementTitle, agreementText, agreePrivacy)()
    }

    // 协议全文：标题非空时显示
    if (agreementTitle.value.isNotEmpty()) {
        // Dismissing and confirming both clear only the title, which closes the dialog. The text
        // keeps its old value until the next showAgreement overwrites it.
        AlertDialog(
            onDismissRequest = { agreementTitle.value = "" },
            title = { Text(agreementTitle.value) },
            text = { Text(agreementText.value, Modifier.verticalScroll(rememberScrollState()), fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = { agreementTitle.value = "" }) { Text("我知道了") } },
        )
    }
}

/** 发送邮箱验证码；成功后开始 60 秒倒计时。 */
internal suspend fun sendCodeRequest(
    email: String,
    onMsg: (String?) -> Unit,
    onCountdown: (Int) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    // On failure it returns early with busy cleared and no countdown, so a retry is possible at
    // once. On success busy is cleared first, then the countdown calls onCountdown with 60, 59, …
    // 1 one second apart, and ends with 0.
    try {
        // Only the trimmed email is sent. For example, " a@b " goes out without the spaces.
        Api.post("/api/auth/send-code", JSONObject().put("email", email.trim()))
        onMsg("验证码已发送，请查收邮件")
    } catch (e: Exception) {
        onMsg(e.message ?: "验证码发送失败")
        onBusy(false)
        return
    }
    onBusy(false)
    for (s in 60 downTo 1) {
        onCountdown(s)
        delay(1000)
    }
    onCountdown(0)
}

/** 提交注册；成功后提示并交给 onRegistered（回到登录页并刷新会话）。 */
internal suspend fun registerRequest(
    context: Context,
    onRegistered: () -> Unit,
    email: String,
    password: String,
    code: String,
    onMsg: (String?) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    // The email and code are trimmed, but the password is sent exactly as typed, spaces included.
    // On success busy is cleared before the toast and onRegistered run.
    try {
        Api.post("/api/auth/register", JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("code", code.trim()))
        onBusy(false)
        Toast.makeText(context, "注册成功，请登录", Toast.LENGTH_SHORT).show()
        onRegistered()
    } catch (e: Exception) {
        // Shows the exception's own message when it has one, otherwise the generic failure text.
        onMsg(e.message ?: "注册失败")
        onBusy(false)
    }
}

/** 打开协议全文（type 为 "eula" 或 "privacy"），标题与正文写入共享状态。 */
internal fun showAgreement(
    scope: CoroutineScope,
    title: MutableState<String>,
    text: MutableState<String>,
    type: String,
) {
    // Any type other than "eula" gets the privacy title, but the raw type is still used in the
    // request path below.
    title.value = if (type == "eula") "游玩许可协议" else "个人信息保护政策"
    text.value = "加载中…"
    // The title is set synchronously, so the dialog opens at once showing the loading text. The
    // launched request replaces that text later. A network or JSON failure, or a missing or blank
    // content field such as {"content":""}, all end in the retry message.
    scope.launch {
        text.value = runCatching { JSONObject(Api.get("/api/agreement/$type")).optString("content") }
            .getOrDefault("").ifBlank { "暂时无法加载，请稍后重试" }
    }
}
