/*
 * Renders a Compose registration form from a holder of shared mutable states and callbacks, and
 * checks input before starting requests on the supplied coroutine scope. The form reads the
 * holder's fields to draw its text fields, checkboxes and buttons. Button clicks pass those same
 * state objects to two private handlers. Each handler returns early while busy, validates input,
 * sets busy to true, then launches sendCodeRequest or registerRequest with lambdas that write
 * message, countdown and busy. Because the form reads those states, any such write recomposes it.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.ui.PasswordField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State and callbacks the register form body reads and writes.
internal class RegisterScreenContent(
    val scope: CoroutineScope,
    val context: Context,
    val onRegistered: () -> Unit,
    val email: MutableState<String>,
    val code: MutableState<String>,
    val busy: MutableState<Boolean>,
    val countdown: MutableIntState,
    val message: MutableState<String?>,
    val password: MutableState<String>,
    val confirm: MutableState<String>,
    val agreeEula: MutableState<Boolean>,
    val agreementTitle: MutableState<String>,
    val agreementText: MutableState<String>,
    val agreePrivacy: MutableState<Boolean>,
)

/**
 * The operator modifier lets a RegisterScreenContent value be called as content(). Every state it
 * reads here is observed, so a change to email, busy, countdown, message or the checkbox flags
 * recomposes the form.
 */
@Composable
internal operator fun RegisterScreenContent.invoke() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("邮箱") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            singleLine = true
        )
        Spacer(Modifier.height(12.dp))
        // The code field has weight 1f, so it takes all the row width the send-code button leaves
        // free.
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true
            )
            Spacer(Modifier.width(10.dp))
            Button(
                onClick = { onSendCodeClick(
                    scope = scope,
                    busy = busy,
                    countdown = countdown,
                    email = email,
                    message = message,
                ) },
                enabled = !busy.value && countdown.intValue == 0,
                shape = RoundedCornerShape(10.dp)
            ) {
                // While counting down, the label shows the remaining seconds; for example, a
                // countdown of 42 shows "42s". At zero it returns to the send-code text.
                Text(if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码")
            }
        }
        Spacer(Modifier.height(12.dp))
        PasswordField(password.value, { password.value = it }, "密码（至少 6 位）")
        Spacer(Modifier.height(12.dp))
        // Only the confirm field uses ImeAction.Done, because it is the last text input on the
        // form.
        PasswordField(confirm.value, { confirm.value = it }, "确认密码", imeAction = ImeAction.Done)
        Spacer(Modifier.height(10.dp))
        // ---- 协议勾选 ----
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = agreeEula.value,
                onCheckedChange = { agreeEula.value = it }
            )
            Text("已阅读并同意", fontSize = 12.sp)
            Text(
                "《游玩许可协议》",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.clickable {
                    // This passes the shared title and text states with the key "eula". The second
                    // link passes "privacy" to the same function.
                    showAgreement(scope, agreementTitle, agreementText, "eula")
                }
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = agreePrivacy.value,
                onCheckedChange = { agreePrivacy.value = it }
            )
            Text("已阅读并同意", fontSize = 12.sp)
            Text(
                "《个人信息保护政策》",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.clickable {
                    showAgreement(scope, agreementTitle, agreementText, "privacy")
                }
            )
        }
        // The value is copied into a local so Kotlin can smart-cast it to non-null. A MutableState
        // property read cannot be smart-cast.
        val errorText = message.value
        if (errorText != null) {
            Spacer(Modifier.height(8.dp))
            Text(text = errorText, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))
        // This button is disabled only while busy. All field checks happen in onRegisterClick,
        // which shows the first failure as the error text.
        Button(
            onClick = { onRegisterClick(
                scope = scope,
                busy = busy,
                message = message,
                email = email,
                password = password,
                confirm = confirm,
                code = code,
                agreeEula = agreeEula,
                agreePrivacy = agreePrivacy,
                context = context,
                onRegistered = onRegistered,
            ) },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !busy.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            // While a request runs, a small spinner replaces the label, so the button keeps its
            // size.
            if (busy.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("注册")
        }
    }
}

private fun onSendCodeClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    email: MutableState<String>,
    message: MutableState<String?>,
) {
    // This repeats the button's enabled condition, so the handler also does nothing if it is
    // invoked while busy or while the countdown is above zero.
    if (busy.value || countdown.intValue > 0) return
    // The only email check is that the trimmed text contains "@". For example, " a@b " passes, and
    // the untrimmed value is what gets sent.
    if (!email.value.trim().contains("@")) { message.value = "请输入正确的邮箱"; return }
    // Busy is set before launching, so a second tap handled before the coroutine starts returns at
    // the first guard.
    busy.value = true
    scope.launch {
        // email.value is read when the coroutine runs, not when the click happens.
        sendCodeRequest(
            email = email.value,
            onMsg = { message.value = it },
            onCountdown = { countdown.intValue = it },
            onBusy = { busy.value = it }
        )
    }
}

/**
 * The checks run in a fixed order and stop at the first failure: busy, email, password length,
 * password match, code, then agreements. Only the failed check's message is shown.
 */
private fun onRegisterClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    code: MutableState<String>,
    agreeEula: MutableState<Boolean>,
    agreePrivacy: MutableState<Boolean>,
    context: Context,
    onRegistered: () -> Unit,
) {
    if (busy.value) return
    if (!email.value.trim().contains("@")) { message.value = "请输入正确的邮箱"; return }
    // The length is counted in chars. For example, "abc12" has 5 and is rejected, while "abc123"
    // has 6 and passes.
    if (password.value.length < 6) { message.value = "密码至少 6 位"; return }
    if (password.value != confirm.value) { message.value = "两次输入的密码不一致"; return }
    if (code.value.isBlank()) { message.value = "请输入邮箱验证码"; return }
    // Both agreement checkboxes must be ticked; ticking only one still fails.
    if (!agreeEula.value || !agreePrivacy.value) { message.value = "请先阅读并同意两份协议"; return }
    busy.value = true
    // This clears any earlier error before the request starts, so a stale message does not stay on
    // screen while the request runs.
    message.value = null
    scope.launch {
        // The context and onRegistered callback are passed through unchanged. The field values are
        // read once, when the coroutine starts.
        registerRequest(
            context = context,
            onRegistered = onRegistered,
            email = email.value,
            password = password.value,
            code = code.value,
            onMsg = { message.value = it },
            onBusy = { busy.value = it }
        )
    }
}
