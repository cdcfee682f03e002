/*
 * Renders a login form whose fields all read from and write to state holders supplied by the
 * caller, so the caller owns every value and sees each edit. The submit button passes those
 * holders to a validation step. That step either writes an error into the shared message state, or
 * clears both messages, raises the captcha flag and bumps a reload counter. The externally owned
 * busy flag disables the button and swaps its label for a spinner. The register and
 * forgot-password links only invoke the callbacks given at construction.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

/**
 * Keeps no state of its own, so anything else that writes these holders changes what the form
 * shows on the next recomposition.
 */
internal class LoginForm(
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val agreedState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val capMessageState: MutableState<String?>,
    private val showCaptchaState: MutableState<Boolean>,
    private val reloadKeyState: MutableIntState,
    private val onOpenRegister: () -> Unit,
    private val onOpenForgot: () -> Unit
) {
  /**
   * As an operator, invoke lets an instance be called like a composable function, for example
   * loginForm() inside another composable.
   */
  @Composable
  operator fun invoke() {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
          OutlinedTextField(value = emailState.value,
            onValueChange = {
              emailState.value = it
            },
            label = { Text("邮箱") },
            leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next,
              keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth())

          Spacer(modifier = Modifier.height(12.dp))
          PasswordField(passwordState.value,
            {
              passwordState.value = it
            },
            "密码")
          Spacer(modifier = Modifier.height(12.dp))
          // Making the whole row clickable lets a tap on the agreement text flip the flag too. The
          // checkbox's own callback instead sets the value it receives.
          Row(
            modifier = Modifier.fillMaxWidth().clickable {
              agreedState.value = !agreedState.value
            }.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
              Checkbox(
                checked = agreedState.value,
                onCheckedChange = {
                  agreedState.value = it
                })
              Text(text = "我已阅读并同意《游玩协议》和《隐私政策》",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.5.sp)
          }
          // Reading into a local lets the null check smart-cast. A null message hides both the
          // spacer and the error text.
          val message: String? = messageState.value
          if (message != null) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(message,
              color = MaterialTheme.colorScheme.error,
              fontSize = 12.sp)
          }

          Spacer(modifier = Modifier.height(12.dp))
          // The button is disabled while busyState is true, which blocks repeated submits. Nothing
          // in this class sets or clears busy, so its owner must reset it.
          Button({
              onSubmitClick(
                emailState,
                passwordState,
                messageState,
                agreedState,
                capMessageState,
                showCaptchaState,
                reloadKeyState)
            },
            enabled = !busyState.value,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp)) {
            // While busy, the spinner replaces the label, so the button keeps its height and
            // width.
            if (busyState.value) {
              CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
              Text("登录")
            }
          }

          Spacer(modifier = Modifier.height(10.dp))
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
          ) {
              TextButton(onClick = onOpenRegister) {
                Text("注册账号")
              }
              TextButton(onClick = onOpenForgot) {
                Text("忘记密码")
              }
          }
      }
  }

  // Checks the input; when valid, clears old messages and opens a freshly keyed captcha.
  private fun onSubmitClick(
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String?>,
    agreed: MutableState<Boolean>,
    capMessage: MutableState<String?>,
    showCaptcha: MutableState<Boolean>,
    reloadKey: MutableIntState
  ) {
    // Blank fields are checked before agreement. So a blank email with the box unchecked shows
    // only the fill-in prompt. isBlank also counts whitespace-only input as empty.
    if (email.value.isBlank() || password.value.isBlank()) {
      message.value = "请填写邮箱和密码"
    } else if (!agreed.value) {
      message.value = "请先勾选并同意游玩协议与隐私政策"
    } else {
      // Both messages are cleared before the captcha opens, so an earlier validation or captcha
      // error does not linger.
      message.value = null
      capMessage.value = null
      showCaptcha.value = true
      // Incrementing, for example from 3 to 4, changes the key on every valid submit. Anything
      // keyed on it therefore sees a change even when showCaptcha was already true.
      reloadKey.intValue = reloadKey.intValue + 1
    }

  }
}
