/*
 * Draws one resource as a card. The card has a tinted preview box labelled with the file
 * extension, then the filename clipped to two lines, then a row with the formatted size and a
 * download icon. ResourceCardContent wraps this card in a no-argument composable lambda, so
 * callers can pass it wherever slot content is expected.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.ResourceItem

/**
 * 单个资源卡片
 */
@Composable
internal fun ResourceItemContent(item: ResourceItem) {
    // Children stack top to bottom inside 10dp padding, so each full-width child is the card width
    // minus 20dp.
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 预览区
        val ext = Parsers.extension(item.filename)
        // Width fills the column and height comes from aspectRatio 1.35, so a 135dp-wide box is
        // 100dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.35f)
                .background(
                    MaterialTheme.colorScheme.primaryContainer,
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Shows whatever Parsers.extension returns for the filename, centred in the box.
            Text(
                text = ext,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Fixed gaps of 6dp and then 3dp separate the preview, the name and the size row.
        Spacer(modifier = Modifier.height(6.dp))
        // 文件名（最多两行）
        Text(
            text = item.filename,
            color = Color.Unspecified,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(3.dp))
        // The size text and the icon share one vertical centre line.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the size text all width left after the 14dp icon, which pushes the
            // icon to the row's end.
            Text(
                text = Parsers.formatSize(item.size),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
            // 下载图标
            Icon(
                imageVector = Icons.Outlined.Download,
                contentDescription = "下载",
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.secondary
            )
        }
    }
}

/** Surface 的内容：即 [ResourceItemContent] 这张卡片。 */
internal fun ResourceCardContent(item: ResourceItem): @Composable () -> Unit = { ResourceItemContent(item) }
