/*
 * Draws a card that explains how to apply for points and offers a button to start a new request.
 * The composable reads none of its six state holders itself. It only forwards them to openForm on
 * click, with null as the item, while EditPointRequest passes an existing request through the same
 * path. As a LazyItemScope extension, it is emitted as one item of a lazy list.
 */
package cn.garrivel.mts.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.PointRequest

@Composable
internal fun LazyItemScope.PointRequestItem(
    editing: MutableState<PointRequest?>,
    amount: MutableState<String>,
    note: MutableState<String>,
    uris: MutableState<List<Uri>>,
    formError: MutableState<String?>,
    formVisible: MutableState<Boolean>,
) {
    // The container takes the theme's surface color, so the card follows whichever color scheme is
    // active.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("申请说明", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The file type, size and count limits here are display text only, since nothing in
            // this composable checks uploads.
            Text(
                "上传能证明积分来源的截图（如活动、贡献记录）。仅支持 JPG / PNG，单张不超过 2MB，最多 6 张。管理员审核通过后积分自动到账。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // Opens an empty form for a new request
            Button(
                onClick = { openForm(editing, amount, note, uris, formError, formVisible, null) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                // The button label is drawn by PointRequestButtonContent.
                PointRequestButtonContent()
            }
        }
    }
}
