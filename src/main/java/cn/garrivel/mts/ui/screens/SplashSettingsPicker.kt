package cn.garrivel.mts.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import cn.garrivel.mts.data.SplashStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Add the picked images as splash images on the IO dispatcher, report how many were added,
 * then refresh the preview grid.
 */
internal suspend fun addPickedSplashes(
    context: Context,
    uris: List<Uri>,
    files: MutableState<List<File>>,
    thumbs: MutableState<Map<String, ImageBitmap>>,
    refreshTick: MutableIntState
) {
    val imported = withContext(Dispatchers.IO) { addSplashImagesInBackground(uris, context) }
    // Zero added shows the failure text instead of a count.
    Toast.makeText(
        context,
        if (imported > 0) "已添加 $imported 张启动图" else "添加失败",
        Toast.LENGTH_SHORT
    ).show()
    // The grid reloads even when nothing was added.
    reloadSplashSettings(context, files, thumbs, refreshTick)
}

/**
 * Runs on the caller's dispatcher (IO above): copies the picked images into app storage and
 * returns how many were added.
 */
private fun addSplashImagesInBackground(uris: List<Uri>, context: Context): Int = SplashStorage.add(context, uris)
