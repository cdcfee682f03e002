/*
 * Runs the cold-start gate and the update prompt. AppEntry starts two effects at the same time, a
 * version fetch capped at 8 seconds and a 1.5 second timer, and chooses what to show only after
 * both finish. Until then, and while an un-ignored newer version is pending, SplashScreen stays on
 * screen, with UpdateDialog drawn over it when an update is pending. UpdateDialog starts its
 * download through DownloadCenter under the fixed key -1000 and reads that same key back from the
 * shared tasks flow, so its text and buttons follow the task status. readRemoteVersion parses the
 * version file, and fetchRemoteVersion turns any failure into "no update".
 */
package cn.garrivel.mts.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import cn.garrivel.mts.AppRoot
import cn.garrivel.mts.BuildConfig
import cn.garrivel.mts.R
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.data.SplashStorage
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// 冷启动门禁：启动页至少显示 1.5 秒并等待远端版本检查（最多 8 秒），
// 有更新版本且未被忽略时弹出更新对话框，否则进入主界面。
@Composable
fun AppEntry(startRoute: String) {
    // Holds only a version already found to be newer than the running build; null means there is
    // nothing to prompt for.
    var remote by remember { mutableStateOf<RemoteVersion?>(null) }
    var checked by remember { mutableStateOf(false) }
    var minElapsed by remember { mutableStateOf(false) }
    // Only onIgnore sets this, and only for non-forced updates; once true it stays true, so the
    // gate stays open for this composition.
    var ignored by remember { mutableStateOf(false) }

    // Both effects are keyed on Unit, so each runs once per entry and they overlap. The splash
    // lasts the longer of the two: a 3 s fetch gives a 3 s splash, and a 0.4 s fetch still gives
    // 1.5 s.
    LaunchedEffect(Unit) {
        val r = withTimeoutOrNull(8000) { fetchRemoteVersion() }
        // Only a build newer than the current version code counts as an update. A timeout or a
        // null result also becomes null, so the app opens without a dialog.
        remote = r?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        // This is set on timeout or failure too, so the splash never waits much past 8 seconds.
        checked = true
    }
    LaunchedEffect(Unit) { delay(1500); minElapsed = true }

    val version = remote
    val splashDone = checked && minElapsed
    // For a forced update, ignored can never become true, so this stays true and showApp stays
    // false. The user stays on the splash under the dialog.
    val readyForUpdateGate = splashDone && version != null && !ignored
    val showApp = splashDone && !readyForUpdateGate

    Box(Modifier.fillMaxSize()) {
        // AppRoot is composed only after the gate clears, so the main UI is not built during the
        // splash or while an update prompt is up.
        if (showApp) AppRoot(startRoute) else SplashScreen()
        // The null check is repeated on the local val so that version can be passed as non-null.
        if (readyForUpdateGate && version != null) {
            // For a forced update this callback does nothing, which guards the gate even if the
            // dialog's own dismiss rules were bypassed.
            UpdateDialog(version, onIgnore = { if (!version.force) ignored = true })
        }
    }
}

@Composable
private fun SplashScreen() {
    val context = LocalContext.current
    val view = LocalView.current
    // Sets dark status-bar icons over the light splash and resets them to false when the splash
    // leaves. The reset always uses false, not the earlier value. Without an Activity context the
    // controller is null and nothing changes.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.isAppearanceLightStatusBars = true
        onDispose { controller?.isAppearanceLightStatusBars = false }
    }
    // Remembered without a key, so the random pick is made once per splash and does not change on
    // recomposition.
    val custom = remember { SplashStorage.random(context) }
    // A decode that throws or returns null leaves this null, and the bundled poster is shown
    // instead.
    val customBitmap = remember(custom) {
        custom?.let {
            runCatching { BitmapFactory.decodeFile(it.absolutePath)?.asImageBitmap() }.getOrNull()
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color(0xFFE9F3FF)),
        contentAlignment = Alignment.Center,
    ) {
        if (customBitmap != null) {
            Image(
                customBitmap,
                null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.splash_poster),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun UpdateDialog(update: RemoteVersion, onIgnore: () -> Unit) {
    val context = LocalContext.current
    val tasks by DownloadCenter.tasks.collectAsState()
    // The key -1000 must match the one passed to startUrl below, or the dialog would never see its
    // own download.
    val task = tasks[-1000L]
    // With no task yet, all three flags are false, so the confirm button offers the first
    // download.
    val running = task?.status == DownloadCenter.Status.RUNNING
    val done = task?.status == DownloadCenter.Status.DONE
    val failed = task?.status == DownloadCenter.Status.FAILED
    AlertDialog(
        onDismissRequest = { if (!update.force) onIgnore() },
        title = { Text(if (update.force) "必须更新后才能继续使用" else "发现新版本", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                val notes = update.notes.ifBlank { "包含若干改进与修复。" }
                val forceTip = if (update.force) "\n\n本次为强制更新，未更新将无法继续使用。" else ""
                Text(
                    "当前版本：${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）\n最新版本：${update.versionName}（${update.versionCode}）\n\n$notes$forceTip",
                    fontSize = 13.sp, lineHeight = 20.sp,
                )
                if (running && task != null) {
                    Spacer(Modifier.height(14.dp))
                    // percent is read as a 0–100 value and scaled to a fraction, so 42 gives 0.42.
                    LinearProgressIndicator(progress = { task.percent / 100f }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    val progressText = buildString {
                        append("${task.percent}%")
                        // The byte counts appear only when a total size is known. The speed
                        // likewise appears only when positive.
                        if (task.bytesTotal > 0) {
                            append(" · ${Parsers.formatSize(task.bytesDone)} / ${Parsers.formatSize(task.bytesTotal)}")
                        }
                        if (task.speed > 0) append(" · ${Parsers.formatSize(task.speed)}/s")
                    }
                    Text(
                        progressText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.5.sp,
                    )
                }
                if (done) {
                    Spacer(Modifier.height(12.dp))
                    Text("下载完成，点击下方「安装更新」完成升级", color = MaterialTheme.colorScheme.secondary, fontSize = 12.5.sp)
                }
                if (failed) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "下载失败：${task?.error ?: "未知原因"}",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.5.sp,
                    )
                }
            }
        },
        confirmButton = {
            if (done && task != null) {
                // Installing is offered only when a task with DONE status exists.
                TextButton(onClick = { DownloadCenter.openDownloaded(context, task) }) { Text("安装更新") }
            } else if (running) {
                // A disabled button stands in while running, so a second download cannot be
                // started under the same key.
                TextButton(onClick = { }, enabled = false) { Text("下载中") }
            } else {
                // The same call serves the first download and the retry after FAILED. The file
                // name comes from versionName, so "2.3" gives MTS-2.3.apk.
                TextButton(onClick = {
                    DownloadCenter.startUrl(
                        context,
                        -1000L,
                        update.url,
                        "MTS-${update.versionName}.apk",
                    )
                    Toast.makeText(context, "开始下载更新包", Toast.LENGTH_SHORT).show()
                }) { Text(if (failed) "重新下载" else "下载更新") }
            }
        },
        dismissButton = if (update.force) null else ({
            // The ignore button exists only for optional updates. With back-press and
            // outside-click dismissal also turned off for forced ones, a forced dialog leaves only
            // downloading and installing.
            TextButton(onClick = onIgnore) { Text("忽略") }
        }),
        properties = DialogProperties(
            dismissOnBackPress = !update.force,
            dismissOnClickOutside = !update.force,
        ),
    )
}

/** 站点 /app/version.json 描述的最新版本。 */
data class RemoteVersion(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val url: String,
    val force: Boolean,
)

/**
 * Reads /app/version.json; the about page's update check reads it through here too. Throws on a
 * network or parse failure. A blank url falls back to the site's latest apk.
 */
internal suspend fun readRemoteVersion(): RemoteVersion {
    /**
     * The timestamp parameter makes each request URL different, so a cached copy of the file is
     * not reused. Missing fields read as 0 or empty, and a versionCode of 0 never counts as newer
     * at the gate.
     */
    val obj = JSONObject(Api.get("/app/version.json?t=" + System.currentTimeMillis()))
    return RemoteVersion(
        obj.optInt("versionCode"),
        obj.optString("versionName"),
        obj.optString("notes"),
        obj.optString("url").ifBlank { "/app/MTS-latest.apk" },
        obj.optBoolean("force", false),
    )
}

// 启动门禁用：读取失败当作没有更新，直接进入主界面
private suspend fun fetchRemoteVersion(): RemoteVersion? = runCatching { readRemoteVersion() }.getOrNull()
