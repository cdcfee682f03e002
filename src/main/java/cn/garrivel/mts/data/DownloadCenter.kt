/*
 * Runs app-wide downloads in one singleton coroutine scope and publishes every task as an entry of
 * an immutable map in a StateFlow keyed by resource id. startUrl records the path and context,
 * publishes a RUNNING task, and launches a coroutine. That coroutine waits for the key's previous
 * job, executes an OkHttp call, streams the body into a Sink chosen by createSink, and reports
 * progress about every 500 ms before ending as DONE or FAILED. pause, cancel, deleteFile and
 * clearAll hold the object lock while they stop work and rewrite the map. The coroutine's report
 * checks ensureActive under that same lock, so a cancelled download cannot overwrite what those
 * methods wrote.
 */
package cn.garrivel.mts.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Call
import okhttp3.Request

/**
 * 应用级下载中心：脱离任何 Activity/ViewModel，点“下载”后协程在后台单例作用域跑完，
 * 不受返回/旋转/切走页面影响。进度通过 [tasks] 事件流推给 UI。
 *
 * 落盘策略：
 *  - Android 10+ → MediaStore.Downloads → 公共 Download/MTS/；
 *  - Android 9 及以下（或 MediaStore 失败）→ Environment.Downloads/MTS/。
 *
 * 当前实现按“单次完整流式下载 + 进度上报”，不做 Range 续传。
 */
object DownloadCenter {

    /**
     * PAUSED is written only by pause, and DONE only by the download coroutine; RUNNING is the one
     * state startUrl refuses to restart.
     */
    enum class Status { RUNNING, PAUSED, DONE, FAILED }

    data class Task(
        /** 资源 id；用作 Map key */
        val resourceId: Long,
        /** 资源原始文件名（用于落盘 + UI 显示） */
        val filename: String,
        val bytesDone: Long = 0,
        val bytesTotal: Long = 0,
        /** 当前瞬时速率（字节/秒），~500ms 刷新 */
        val speed: Long = 0,
        val status: Status = Status.RUNNING,
        /** 完成时落盘 Uri，UI 可用来 ACTION_VIEW 打开 */
        val uri: Uri? = null,
        val error: String? = null,
    ) {
        /**
         * Example: 3,000 of 12,000 bytes gives 25; an unknown length (contentLength -1) reads as 0
         * until the final DONE report.
         */
        val percent: Int get() =
            if (bytesTotal <= 0) 0 else (bytesDone * 100 / bytesTotal).toInt().coerceIn(0, 100)
        /**
         * 预计剩余秒数。仅 RUNNING 且有 total + 速率才能算，
         * 其它状态返回 `-1` 让 UI 不显示该字段（避免 NaN / Infinity）。
         */
        val etaSeconds: Long get() =
            if (status == Status.RUNNING && speed > 0 && bytesTotal > 0)
                ((bytesTotal - bytesDone) / speed).coerceAtLeast(0) else -1L
    }

    /**
     * SupervisorJob keeps one failing download from cancelling the others, and the IO dispatcher
     * carries the blocking execute and read calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _tasks = MutableStateFlow<Map<Long, Task>>(emptyMap())
    val tasks: StateFlow<Map<Long, Task>> = _tasks

    @Synchronized
    internal fun update(task: Task) {
        // Adding a pair builds a new map, so the StateFlow emits a new value; the lock on this
        // object keeps concurrent read-modify-write steps from losing entries.
        _tasks.value = _tasks.value + (task.resourceId to task)
    }

    /**
     * 各任务的协程、请求、落盘目标与下载路径：暂停/取消靠取消协程和请求，
     * 恢复按原路径从头再下（不做 Range 续传）。
     */
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * Holding the call lets stop cancel it, which aborts a blocking execute or read that job
     * cancellation alone would not interrupt.
     */
    private val calls = ConcurrentHashMap<Long, Call>()
    /**
     * Kept so cancel and deleteFile can delete the destination, even after the coroutine has
     * finished.
     */
    private val sinks = ConcurrentHashMap<Long, Sink>()
    private val paths = ConcurrentHashMap<Long, String>()
    /**
     * The last application context passed to startUrl; resume needs it and does nothing while it
     * is null.
     */
    private var appContext: Context? = null

    /** 该资源是否已有任务在跑。 */
    fun isRunning(resourceId: Long): Boolean =
        _tasks.value[resourceId]?.status == Status.RUNNING

    /** 入口：开始下载资源 `resourceId`，落盘到公共 Download/MTS/，文件名 = 资源原名。 */
    fun start(context: Context, resourceId: Long, filename: String) {
        startUrl(context, resourceId, "/api/download/$resourceId", filename)
    }

    /**
     * 通用入口：从 `path`（相对 [Api.url] 的路径，自动拼上 base）下载到 MediaStore。
     *
     * @param key 任务键；同 key 已有 RUNNING 任务时直接 no-op，点击去重
     * @param path 相对路径
     * @param filename 落盘文件名（含扩展名）
     */
    fun startUrl(context: Context, key: Long, path: String, filename: String) {
        // The dedupe check covers RUNNING only, so a PAUSED, FAILED or DONE key starts again from
        // zero.
        if (isRunning(key)) return
        val app = context.applicationContext
        appContext = app; paths[key] = path

        // Publishing RUNNING before launch makes a second tap hit the isRunning check at once.
        update(Task(resourceId = key, filename = filename))
        // Captured before the map entry is replaced, so the new coroutine can join the cancelled
        // one.
        val previous = jobs[key]
        jobs[key] = scope.launch {
            var sinkRef: Sink? = null
            // 暂停/取消后协程已取消：ensureActive 抛出，不再覆盖调用方写好的状态
            fun report(task: Task) = synchronized(this@DownloadCenter) { ensureActive(); update(task) }
            try {
                // 等上一轮（已暂停/取消的）协程收尾，免得它删到这一轮的文件
                previous?.join()
                val request = Request.Builder().url(Api.url(path)).build()
                val call = Api.httpClient().newCall(request)
                // If pause ran after launch, ensureActive throws here instead of registering a
                // call that stop has already missed.
                synchronized(this@DownloadCenter) { ensureActive(); calls[key] = call }
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        report(Task(key, filename, status = Status.FAILED,
                            error = "服务器返回 ${resp.code}"))
                        // Leaving the coroutine here still closes the response through use.
                        return@launch
                    }
                    val body = resp.body
                    if (body == null) {
                        report(Task(key, filename, status = Status.FAILED,
                            error = "响应为空"))
                        return@launch
                    }
                    // Equals -1 when the server sends no length; bytesTotal then stays -1 in
                    // RUNNING reports.
                    val total = body.contentLength()
                    // Registered before any byte is written, so a cancel or a failure at any later
                    // point can delete the partial entry.
                    val sink = createSink(app, filename).also { sinkRef = it; sinks[key] = it }
                    val out = sink.stream

                    var done = 0L
                    var windowBytes = 0L
                    var windowStart = System.currentTimeMillis()
                    var curSpeed = 0L
                    val buf = ByteArray(64 * 1024)
                    body.byteStream().use { inp ->
                        while (true) {
                            val n = inp.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            windowBytes += n
                            val now = System.currentTimeMillis()
                            if (now - windowStart >= 500) {
                                val elapsedMs = now - windowStart
                                // Example: 1,200,000 bytes in a 600 ms window gives 2,000,000
                                // bytes per second.
                                curSpeed = windowBytes * 1000 / elapsedMs
                                windowStart = now
                                windowBytes = 0
                                // After pause or cancel this throws CancellationException, which
                                // lands in the catch below.
                                report(Task(key, filename, done, total,
                                    speed = curSpeed, status = Status.RUNNING))
                            }
                        }
                    }
                    out.flush()
                    out.close()
                    val sinkUri = sink.uri
                    // MediaStore 用 IS_PENDING 标记"写入中"，结束后必须关掉，否则文件管理器读不到
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && sinkUri != null) {
                        val values = ContentValues().apply {
                            put(MediaStore.Downloads.IS_PENDING, 0)
                        }
                        // A failed update is ignored; the DONE report still goes out.
                        runCatching { app.contentResolver.update(sinkUri, values, null, null) }
                    }
                    // The MediaStore uri wins; the legacy file is turned into a FileProvider uri.
                    val uri = sinkUri ?: sink.file?.let { fileUri(app, it) }
                    // With an unknown length the total becomes the byte count, so percent reads
                    // 100.
                    report(Task(key, filename, done, if (total > 0) total else done,
                        speed = 0, status = Status.DONE, uri = uri))
                }
            } catch (e: Throwable) {
                // Catching Throwable includes the cancellation from pause and cancel. The stream
                // is closed before its target is deleted.
                try { sinkRef?.stream?.close() } catch (_: Throwable) {}
                // 暂停/取消/出错：半截文件留着没用（恢复会从头再下），删掉
                sinkRef?.let { dropSink(app, it) }
                // In a cancelled coroutine this report throws again, so the PAUSED state or
                // removed entry left by pause or cancel stays as it is. Genuine errors are
                // recorded as FAILED.
                report(Task(key, filename, status = Status.FAILED,
                    error = e.message ?: "下载失败"))
            }
        }
    }

    /** 停掉 key 的协程与请求（调用方持锁）；协程留在 jobs 里，下一轮 startUrl 会等它收尾。 */
    private fun stop(key: Long) {
        // Job cancellation is cooperative; cancelling the call is what breaks the blocking network
        // read.
        jobs[key]?.cancel()
        calls.remove(key)?.cancel()
    }

    /** 暂停：停止下载、保留已显示的进度；不做 Range 续传，恢复时从头下载。 */
    @Synchronized
    fun pause(resourceId: Long) {
        val t = _tasks.value[resourceId] ?: return
        // Tasks that are not RUNNING are left untouched, so a repeated pause is a no-op.
        if (t.status != Status.RUNNING) return
        stop(resourceId)
        // Keeps bytesDone and bytesTotal so the UI still shows how far the download got.
        update(t.copy(speed = 0, status = Status.PAUSED))
    }

    /** 恢复（暂停或失败的任务）：按原路径、原文件名从头重新下载。 */
    fun resume(resourceId: Long) {
        val t = _tasks.value[resourceId] ?: return
        val app = appContext ?: return
        // Falls back to the default download path when no path was stored for this key.
        startUrl(app, resourceId, paths[resourceId] ?: "/api/download/$resourceId", t.filename)
    }

    /** 取消：停止下载，删掉未完成的文件，并移出任务列表；已完成的文件保留。 */
    @Synchronized
    fun cancel(resourceId: Long, ctx: Context) {
        val t = _tasks.value[resourceId] ?: return
        stop(resourceId)
        val sink = sinks.remove(resourceId)
        // Only unfinished targets are deleted; a DONE file stays on disk even though its task
        // entry is removed.
        if (t.status != Status.DONE && sink != null) dropSink(ctx.applicationContext, sink)
        _tasks.value = _tasks.value - resourceId
    }

    /** 删除：停止下载，删掉该任务落盘的文件（完成与否），并移出任务列表。 */
    @Synchronized
    fun deleteFile(resourceId: Long, ctx: Context) {
        // Unlike cancel, this runs even when no task entry exists and deletes the target whatever
        // its status.
        stop(resourceId)
        sinks.remove(resourceId)?.let { dropSink(ctx.applicationContext, it) }
        _tasks.value = _tasks.value - resourceId
    }

    /** 清空本机任务列表：逐个取消（未完成的文件删掉，已完成的保留）。 */
    @Synchronized
    fun clearAll(ctx: Context) {
        // Iterates over a copy because cancel replaces the map; the nested cancel calls reenter
        // the same monitor.
        _tasks.value.keys.toList().forEach { cancel(it, ctx) }
    }

    /** 服务器记录“再次下载”：文件名缺扩展名时按 format 补上。 */
    fun enqueue(resourceId: Long, title: String, format: String, ctx: Context) {
        // Example: title "report" with format "pdf" becomes "report.pdf", while "Report.PDF" is
        // kept as is.
        start(ctx, resourceId, if (title.endsWith(".$format", ignoreCase = true)) title else "$title.$format")
    }

    /** 任务状态文字。 */
    fun statusLabel(task: Task): String = when (task.status) {
        Status.RUNNING -> "下载中"
        Status.PAUSED -> "已暂停"
        Status.DONE -> "已完成"
        // A missing error message shows a generic reason.
        Status.FAILED -> "下载失败：${task.error ?: "未知原因"}"
    }

    // -------- 落盘目标 --------

    internal class Sink(val stream: OutputStream, val uri: Uri?, val file: File?)

    /**
     * On Android 10+ a MediaStore entry is tried first. Otherwise, or when insert or
     * openOutputStream returns null, it writes a plain file under Downloads/MTS.
     */
    @Throws(FileNotFoundException::class)
    internal fun createSink(context: Context, filename: String): Sink {
        val mime = mimeOf(filename)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, filename)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/MTS")
                // The pending flag keeps the entry hidden until startUrl clears it after the last
                // write.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            // A null uri or null stream falls through to the legacy branch below.
            if (uri != null) {
                resolver.openOutputStream(uri)?.let { os ->
                    return Sink(os, uri, null)
                }
            }
            // MediaStore 失败回退到 legacy 路径
        }
        // Android 9 及以下（或 MediaStore 失败）：直接写 Downloads/MTS/
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "MTS",
        ).also { it.mkdirs() }
        val file = File(dir, filename)
        val basePath = dir.canonicalPath + File.separator
        /**
         * A name such as "../x.apk" resolves outside the MTS folder and is rejected, and startUrl
         * reports it as FAILED.
         */
        if (!file.canonicalPath.startsWith(basePath)) {
            throw FileNotFoundException("非法文件名: $filename")
        }
        return Sink(FileOutputStream(file), null, file)
    }

    /** 删掉落盘目标：MediaStore 条目或文件本身。 */
    private fun dropSink(context: Context, sink: Sink) {
        // A uri takes precedence over a file; any deletion failure is swallowed.
        runCatching { sink.uri?.let { context.contentResolver.delete(it, null, null) } ?: sink.file?.delete() }
    }

    /** legacy 路径完成时拿到的 FileProvider uri，方便 UI 直接打开。 */
    internal fun fileUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    // -------- 用户操作 --------

    fun mimeOf(filename: String): String = when (filename.substringAfterLast('.', "").lowercase()) {
        "apk" -> "application/vnd.android.package-archive"
        "pdf" -> "application/pdf"
        "zip" -> "application/zip"
        "rar" -> "application/vnd.rar"
        "7z"  -> "application/x-7z-compressed"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "txt" -> "text/plain"
        "json" -> "application/json"
        else  -> "application/octet-stream"
    }

    /** 用系统默认阅读器打开已下载文件。 */
    fun openDownloaded(context: Context, task: Task) {
        // Only tasks that reached DONE carry a uri; for the rest this does nothing.
        val uri = task.uri ?: return
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeOf(task.filename))
            // The read grant lets the viewer app open the content or FileProvider uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { context.startActivity(intent) }
    }

    /**
     * 打开存放下载文件夹。Android 10+ 公共 Download 不能用 file:// 直接打，
     * 优先试文档树视图（兼容部分文件管理器）→ 退到 DocumentsUI（系统文件管理）。
     * 都失败时静默忽略，UI 保持。
     */
    fun openFolder(context: Context) {
        // Tried in order: the MTS folder first, then the root of primary storage.
        val candidates = listOf(
            Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(
                    "content://com.android.externalstorage.documents/document/" +
                        Uri.encode("primary:Download/MTS"),
                ),
                "vnd.android.document/directory",
            ),
            Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.android.externalstorage.documents/root/primary"),
                "vnd.android.document/root",
            ),
        )
        for (intent in candidates) {
            // The first intent that starts without throwing ends the loop; if none does, nothing
            // happens.
            if (runCatching { context.startActivity(intent) }.isSuccess) return
        }
    }

}
