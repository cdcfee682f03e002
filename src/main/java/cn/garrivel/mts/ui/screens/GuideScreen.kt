/*
 * Shows a scrollable guide built from images bundled in the app's assets. GuideScreen starts one
 * background load when it enters composition, running loadGuidePages on the IO dispatcher. It
 * keeps the decoded bitmaps, a loading flag and an error message in remembered state. The header
 * subtitle and the body both follow that state, showing a loading box, an error box, or one
 * GuidePageItem per page.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.ScreenHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GuideScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Pages stay empty until a load succeeds, so the page-count subtitle is hidden while loading
    // or after a failure.
    var pages: List<Bitmap> by remember { mutableStateOf(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once per entry into composition; recomposition does not restart
    // it.
    LaunchedEffect(Unit) {
        loading = true
        // Any exception from listing, opening or decoding assets becomes the error text shown
        // below instead of a crash.
        runCatching {
            withContext(Dispatchers.IO) { loadGuidePages(context) }
        }.onSuccess { pages = it }
            .onFailure { error = "指南加载失败：${it.message}" }
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        ScreenHeader(
            title = "使用指南",
            subtitle = if (pages.isNotEmpty()) "共 ${pages.size} 页" else null,
            onBack = onBack,
        )

        when {
            loading -> LoadingBox("指南加载中…")
            // This branch is checked after loading, so the error shows only once loading has been
            // set back to false.
            error != null -> EmptyBox(error!!)
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                itemsIndexed(pages) { idx, page -> GuidePageItem(page, idx) }
            }
        }
    }
}

/** 指南页随应用打包在 assets/guide/ 下，按文件名顺序解码。 */
internal fun loadGuidePages(context: Context): List<Bitmap> {
    val assets = context.assets
    // A null listing is treated as no pages. Sorting is by string, so "10.png" comes before
    // "2.png". mapNotNull drops files that BitmapFactory cannot decode, so the page count can be
    // smaller than the file count.
    return (assets.list("guide") ?: emptyArray()).sorted().mapNotNull { name ->
        assets.open("guide/$name").use { BitmapFactory.decodeStream(it) }
    }
}

/** 单页指南图，宽度铺满。 */
@Composable
private fun GuidePageItem(page: Bitmap, idx: Int) {
    Image(
        bitmap = page.asImageBitmap(),
        contentDescription = "指南第 ${idx + 1} 页",
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.FillWidth,
    )
}
