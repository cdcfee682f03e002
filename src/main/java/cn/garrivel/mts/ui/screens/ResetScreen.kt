/*
 * Shows the password-reset form: two password fields, an inline error line, and a button. The
 * button validates locally, then posts the caller's token with the new password. busy and message
 * are shared between the click handler and the coroutine it launches. busy disables the button and
 * swaps its label for a spinner. message holds either a validation text or the server's error.
 * onDone runs only after the post succeeds.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.PasswordField
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 重置密码：凭邮件链接里的 token 设置新密码。 */
@Composable
fun ResetScreen(token: String, onBack: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader("重置密码", "设置一个新密码", onBack)
        Column(Modifier.padding(16.dp)) {
            // The fields stay editable while busy; only the button is disabled.
            PasswordField(password.value, { password.value = it }, "新密码（至少 6 位）")
            Spacer(Modifier.height(12.dp))
            PasswordField(confirm.value, { confirm.value = it }, "确认新密码", imeAction = ImeAction.Done)
            // The error line and its spacer appear only while message is non-null, so clearing it
            // also removes the gap.
            message.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
            // Checks run in order and stop at the first failure. A 5-character password reports
            // the length error even if the confirmation differs. Only when both checks pass is the
            // old message cleared and busy set, so a rejected click never disables the button.
            Button(
                onClick = {
                    if (password.value.length < 6) { message.value = "密码至少 6 位"; return@Button }
                    if (password.value != confirm.value) { message.value = "两次输入的密码不一致"; return@Button }
                    busy.value = true
                    message.value = null
                    scope.launch {
                        try {
                            // The token is sent unchanged. The password is the value already
                            // checked in this click.
                            Api.post("/api/auth/reset", JSONObject().put("token", token).put("password", password.value))
                            Toast.makeText(context, "密码已重置，请使用新密码登录", Toast.LENGTH_SHORT).show()
                            // The toast and onDone run on the composition's scope, which is where
                            // the Toast is created.
                            onDone()
                        } catch (e: Exception) {
                            message.value = e.message ?: "重置失败"
                        }
                        // busy is reset after either outcome, so a failed attempt leaves the
                        // button enabled for a retry.
                        busy.value = false
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // The spinner takes the label's place inside the same button, so the button keeps
                // its size while a request runs.
                if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("确认重置")
            }
        }
    }
}
