/*
 * Lets the user edit, test and save the server base address held in Api.baseUrl. The text field
 * edits only local state. The check button trims the input and launches checkServerCandidate,
 * which fetches version.json off the main thread. That call writes Api.baseUrl only when the
 * server answers with JSON, then reports a message and clears the busy flag. The reset button
 * writes the default address straight away, with no network check.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from Api.baseUrl once; remember keeps the user's edits across recompositions but does
    // not pick up later changes to Api.baseUrl.
    var base by remember { mutableStateOf(Api.baseUrl) }
    // Null hides the message line below the button.
    var result by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        ScreenHeader("服务器地址", onBack = onBack)

        Surface(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("站点地址", fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = base,
                    onValueChange = { base = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("https://example.org") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "换域名或换服务器后在这里改，App 所有请求和网页都会跟着变。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp
                )
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = {
                        if (busy) return@Button
                        busy = true
                        result = null
                        val candidate = base.trim().trimEnd('/')
                        scope.launch { checkServerCandidate(candidate, { result = it }, { busy = it }) }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { SettingsButtonContent(busy) }
                result?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                Spacer(Modifier.height(4.dp))
                // Updates the field, the saved address and the message together, skipping the
                // check that the button above performs.
                TextButton(onClick = { base = Api.DEFAULT_BASE_URL; Api.baseUrl = Api.DEFAULT_BASE_URL; result = "已恢复默认地址" }) {
                    Text("恢复默认 default-site.example", color = Cyan)
                }
            }
        }
    }
}

// 「恢复默认」文字按钮的颜色
private val Cyan = Color(0xFF0097A7)

@Composable
private fun SettingsButtonContent(busy: Boolean) {
    // These children are placed inside the Button's content row, so the spinner sits to the left
    // of the label.
    if (busy) {
        CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(if (busy) "检测中…" else "检测并保存")
}

/**
 * Asks the candidate site for /app/version.json. Only an address that answers it with JSON is saved
 * as Api.baseUrl, which every later request reads; any other outcome leaves the old address in use.
 */
internal suspend fun checkServerCandidate(candidate: String, onResult: (String) -> Unit, onBusy: (Boolean) -> Unit) {
    try {
        // execute() blocks, so it runs on the IO dispatcher; use closes the response, and a
        // missing body becomes an empty string.
        val (code, body) = withContext(Dispatchers.IO) {
            Api.httpClient().newCall(Request.Builder().url("$candidate/app/version.json").build()).execute()
                .use { it.code to (it.body?.string() ?: "") }
        }
        // Both conditions are needed: 200 with "{...}" is saved, 200 with an HTML page fails
        // JSONObject parsing, and 404 fails the range check. The last two report their code and
        // leave the address unchanged.
        if (code in 200..299 && runCatching { JSONObject(body) }.isSuccess) {
            Api.baseUrl = candidate
            onResult("连接成功，已保存：$candidate")
        } else onResult("该地址不是可用的站点（$code），未保存")
    } catch (e: Exception) {
        onResult("连接失败：${e.message}，未保存")
    }
    // Reached after every outcome because the catch above swallows exceptions, so the button is
    // always re-enabled.
    onBusy(false)
}
