/*
 * Lets the user manage the images shown on the splash screen: pick images, remove one, or clear
 * them all and fall back to the bundled poster. The image list comes from SplashStorage, and
 * thumbnails are decoded off the main thread into a map keyed by absolute path. Three pieces of
 * state work together: the file list, the thumbnail map and a refresh counter. The picker hands
 * all three to addPickedSplashes. Reset and long-press removal both end in reloadSplashSettings,
 * which re-reads storage and bumps the counter so the decoding effect runs again.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.R
import cn.garrivel.mts.data.SplashStorage
import cn.garrivel.mts.ui.ScreenHeader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen reads and writes only its three remembered state holders. Storage changes go through
 * SplashStorage, and a reload follows each one so the UI matches what is on disk.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SplashSettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 本地候选图
    val files = remember { mutableStateOf<List<File>>(emptyList()) }
    // 缓存的缩略图 —— File path -> ImageBitmap
    val thumbs = remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
    // The counter exists only as the key of the thumbnail effect below. Each increment restarts
    // decoding for whatever is in files at that moment.
    val refreshTick = remember { mutableIntStateOf(0) }

    // The effect is keyed on the counter. A new tick cancels a decode still in flight, and because
    // withContext checks for cancellation when it returns, the stale map is never written.
    LaunchedEffect(refreshTick.intValue) {
        // 在 IO 协程中解码缩略图后回到主线程写 state
        val loaded = withContext(Dispatchers.IO) {
            val res = mutableMapOf<String, ImageBitmap>()
            files.value.forEach { f ->
                val bmp = loadThumb(f, targetPx = 480)
                if (bmp != null) res[f.absolutePath] = bmp.asImageBitmap()
            }
            res
        }
        // The whole map is replaced in one write, so the grid shows either all old placeholders or
        // the full new set, never a half-built map.
        thumbs.value = loaded
    }

    // If the user cancels the picker, the list of URIs is empty, so nothing is launched.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            scope.launch {
                // 复制到本地后刷新列表
                addPickedSplashes(ctx, uris, files, thumbs, refreshTick)
            }
        }
    }

    // The first run of the thumbnail effect sees an empty list, since files starts empty. This
    // one-time load fills files and bumps the tick, which starts the real decode.
    LaunchedEffect(Unit) { reloadSplashSettings(ctx, files, thumbs, refreshTick) }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader(
            title = "自定义启动图",
            subtitle = if (files.value.isEmpty()) "当前使用默认启动图" else "已添加 ${files.value.size} 张 · 每次启动随机一张",
            onBack = onBack
        )
        Column(modifier = Modifier.padding(14.dp)) {
            // ======== 操作按钮 ========
            Button(
                onClick = { pickImages.launch(arrayOf("image/*")) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Image(painter = painterResource(R.drawable.btn_pick_image),
                    contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(7.dp))
                Text("从相册选择启动图片")
            }
            Spacer(Modifier.height(8.dp))
            // The button is only enabled when images exist. It clears storage first and then
            // reloads, so the list is empty when the default preview branch renders.
            OutlinedButton(
                onClick = { SplashStorage.clear(ctx)
                    Toast.makeText(ctx, "已恢复默认启动图", Toast.LENGTH_SHORT).show()
                    reloadSplashSettings(ctx, files, thumbs, refreshTick) },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                enabled = files.value.isNotEmpty()
            ) {
                Image(painter = painterResource(R.drawable.btn_reset_default),
                    contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(7.dp))
                Text("恢复默认启动图")
            }
            Spacer(Modifier.height(12.dp))
            Text("提示：竖屏图片效果最好。添加后会复制到 App 内部保存，原图删除也不受影响。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp, lineHeight = 18.sp)
        }

        // With no custom images, the bundled poster is shown instead of an empty grid.
        if (files.value.isEmpty()) {
            // ======== 默认预览 ========
            Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(R.drawable.splash_poster),
                    contentDescription = null,
                    modifier = Modifier.size(110.dp, 190.dp).background(Color.White, RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.height(10.dp))
                Text("默认启动图", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        } else {
            // ======== 缩略图网格 ========
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by file name. The index i is zero-based and only used in
                // messages, shown plus one, so the first image reads "1/3".
                items(files.value, key = { it.name }) { f ->
                    val i = files.value.indexOf(f)
                    val bmp = thumbs.value[f.absolutePath]
                    // An aspect ratio of 0.5 makes each cell twice as tall as it is wide, a
                    // portrait frame that the crop fills.
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(0.5f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFE7EAED))
                            .combinedClickable(
                                onClick = { Toast.makeText(ctx,
                                    "i=${i+1}/${files.value.size}  name=${f.name}", Toast.LENGTH_SHORT).show() },
                                onLongClick = {
                                    SplashStorage.remove(ctx, f)
                                    Toast.makeText(ctx, "已移除第 ${i+1} 张", Toast.LENGTH_SHORT).show()
                                    reloadSplashSettings(ctx, files, thumbs, refreshTick)
                                }
                            )
                    ) {
                        // A thumbnail is missing while decoding is pending, and also when
                        // loadThumb returned null for that file. In both cases the logo
                        // placeholder is drawn.
                        if (bmp != null) {
                            Image(
                                painter = BitmapPainter(bmp),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Image(painter = painterResource(R.drawable.logo_apple),
                                    contentDescription = null,
                                    modifier = Modifier.size(28.dp, 62.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The order of steps matters. The list is refreshed first, so the restarted effect reads the new
 * files. The counter is bumped last, because without it the tick-keyed effect would not run again.
 */
internal fun reloadSplashSettings(ctx: Context, files: MutableState<List<File>>, thumbs: MutableState<Map<String, ImageBitmap>>, refreshTick: MutableIntState) {
    files.value = SplashStorage.images(ctx)
    // Clearing the map makes every cell show the placeholder until the new decode finishes,
    // instead of thumbnails from the previous list.
    thumbs.value = emptyMap() // 让 LaunchedEffect 重新解码
    refreshTick.intValue++
}

/**
 * Returns null rather than throwing. That covers a file that is not a decodable image, a bounds
 * read that reports no width, and any exception, which getOrNull swallows.
 */
private fun loadThumb(file: File, targetPx: Int = 480): Bitmap? {
    return runCatching {
        // The first pass reads only the dimensions into opts without allocating pixels, and these
        // sizes drive the choice of sample factor.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        val w = opts.outWidth; val h = opts.outHeight
        // This return leaves loadThumb itself, because the runCatching block is inlined.
        if (w <= 0) return null
        var sample = 1
        var tw = w; var th = h
        // The loop halves both sides while each half still reaches targetPx, so the shorter side
        // never drops below the target if it started above it. For 4000x3000 with a target of 480
        // it goes to 2000x1500 and then 1000x750, stopping at sample 4. For 1080x2400 it stops at
        // sample 2.
        while (tw / 2 >= targetPx && th / 2 >= targetPx) { sample *= 2; tw /= 2; th /= 2 }
        // This second pass decodes at 1/sample of each dimension, for example 1080x2400 with
        // sample 2 gives about 540x1200.
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}
