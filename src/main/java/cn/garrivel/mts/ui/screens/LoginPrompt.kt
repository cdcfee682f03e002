/*
 * Shows a signed-out prompt: a round person badge, a heading saying the user is not logged in, a
 * line listing what login unlocks, and a login/register button. It keeps no state of its own, and
 * the button only calls onOpenLogin, so the caller decides what opening login means.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginPrompt(onOpenLogin: () -> Unit) {
    // Top arrangement with horizontal centering keeps the stack at the top and centred across its
    // width, inside 20dp of padding.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 56dp circle filled with primaryContainer. The icon inside is tinted primary so it
        // stands out against the fill.
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description marks the icon as decorative, since the text below
            // carries the meaning.
            Icon(Icons.Outlined.Person, null, tint = MaterialTheme.colorScheme.primary)
        }
        // Spacers of 12, 4 and 16dp separate the badge, heading, description and button.
        Spacer(Modifier.height(12.dp))
        Text("你还没有登录", fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        // Centre alignment keeps the longer description balanced under the heading when it wraps.
        Text(
            "登录后可下载资源、签到获取积分、查看兑换记录",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onOpenLogin,
            shape = RoundedCornerShape(12.dp),
            content = {
                Text("登录 / 注册")
            },
        )
    }
}
