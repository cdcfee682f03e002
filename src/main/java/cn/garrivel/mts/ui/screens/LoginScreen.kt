package cn.garrivel.mts.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * 登录页：表单（LoginForm）通过校验后弹出点字验证码，按提示顺序点完即提交登录。
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenForgot: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val capMessage = remember { mutableStateOf<String?>(null) }
    val showCaptcha = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("账号登录", "使用邮箱和密码登录", onBack)
        LoginForm(email, password, agreed, message, busy, capMessage, showCaptcha, reloadKey, onOpenRegister, onOpenForgot)()
    }

    if (showCaptcha.value) {
        CaptchaDialog(reloadKey, capMessage, busy.value, onDismiss = { showCaptcha.value = false }) { challenge, clicks ->
            busy.value = true
            scope.launch {
                val body = JSONObject()
                    .put("email", email.value.trim())
                    .put("password", password.value)
                    .put("captcha_token", challenge.token)
                    .put("clicks", JSONArray(clicks.map { JSONObject().put("x", it.x.toDouble()).put("y", it.y.toDouble()) }))
                    .put("client", "app")
                try {
                    Api.post("/api/auth/login", body)
                    showCaptcha.value = false
                    onLoggedIn()
                } catch (e: Exception) {
                    // 验证码错误或密码错误都显示站点的消息，并换一张新的验证码
                    val msg = e.message ?: "登录失败"
                    capMessage.value = msg
                    message.value = msg
                    reloadKey.intValue = reloadKey.intValue + 1
                } finally {
                    busy.value = false
                }
            }
        }
    }
}

/**
 * 点字验证码：背景上画出各字符（x、y 为字符中心占背景宽高的比例），按 prompt 的顺序点击；
 * 点击位置同样按比例记录，点满 prompt 的字数后交给 onSolved。reloadKey 变化即重新获取。
 */
@Composable
private fun CaptchaDialog(
    reloadKey: MutableIntState,
    capMessage: MutableState<String?>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSolved: (ClickChallenge, List<Offset>) -> Unit,
) {
    var challenge by remember { mutableStateOf<ClickChallenge?>(null) }
    val clicks = remember { mutableStateListOf<Offset>() }

    LaunchedEffect(reloadKey.intValue) {
        challenge = null
        clicks.clear()
        runCatching { parseChallenge(Api.get("/api/auth/captcha")) }
            .onSuccess { challenge = it }
            .onFailure { capMessage.value = it.message ?: "验证码加载失败" }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("安全验证") },
        text = {
            Column {
                val c = challenge
                Text(if (c == null) "验证码加载中…" else "请依次点击：" + c.prompt.toList().joinToString(" "), fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                BoxWithConstraints(
                    Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .pointerInput(c, busy) {
                            detectTapGestures { o ->
                                if (c == null || busy || clicks.size >= c.prompt.length) return@detectTapGestures
                                clicks.add(Offset(o.x / size.width, o.y / size.height))
                                if (clicks.size == c.prompt.length) onSolved(c, clicks.toList())
                            }
                        }
                ) {
                    val w = constraints.maxWidth
                    val h = constraints.maxHeight
                    if (c != null) {
                        val bg = remember(c.bg) { decodeBg(c.bg) }
                        if (bg != null) Image(bg.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                        c.chars.forEach { ch ->
                            Box(
                                Modifier.offset { IntOffset((ch.x * w).roundToInt() - 14.dp.roundToPx(), (ch.y * h).roundToInt() - 14.dp.roundToPx()) }
                                    .size(28.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text(ch.ch, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface) }
                        }
                        // 已点击的位置标上序号
                        clicks.forEachIndexed { i, p ->
                            Box(
                                Modifier.offset { IntOffset((p.x * w).roundToInt() - 9.dp.roundToPx(), (p.y * h).roundToInt() - 9.dp.roundToPx()) }
                                    .size(18.dp).background(MaterialTheme.colorScheme.secondary, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { Text("${i + 1}", fontSize = 10.sp, color = Color.White) }
                        }
                    }
                }
                val m = capMessage.value
                if (m != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(m, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = { reloadKey.intValue = reloadKey.intValue + 1 }, enabled = !busy) { Text("换一张") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// 站点返回 { token, prompt, chars: [{ ch, x, y }], bg }，bg 为 base64 的 PNG（可带 data: 前缀）
private fun parseChallenge(json: String): ClickChallenge = JSONObject(json).let { o ->
    val arr = o.optJSONArray("chars") ?: JSONArray()
    ClickChallenge(
        token = o.optString("token"),
        prompt = o.optString("prompt"),
        chars = (0 until arr.length()).map { i -> arr.getJSONObject(i).let { ClickChar(it.optString("ch"), it.optDouble("x").toFloat(), it.optDouble("y").toFloat()) } },
        bg = o.optString("bg"),
    )
}

private fun decodeBg(bg: String) = runCatching {
    val bytes = Base64.decode(bg.substringAfter("base64,"), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()
