package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 忘记密码：向站点申请重置邮件（邮件里的链接打开 App 的重置页）。 */
@Composable
fun ForgotScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader("忘记密码", "重置链接将发送到你的邮箱", onBack)
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(email.value, { email.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("邮箱") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            message.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    if (!email.value.trim().contains("@")) { message.value = "请输入正确的邮箱"; return@Button }
                    busy.value = true
                    scope.launch {
                        message.value = runCatching { Api.post("/api/auth/forgot", JSONObject().put("email", email.value.trim())) }
                            .fold({ "重置邮件已发送，请查收邮箱" }, { it.message ?: "发送失败" })
                        busy.value = false
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("发送重置邮件")
            }
        }
    }
}
