/*
 * Tests DownloadCenter and Downloader. Downloads from the site or from the local Fixture server
 * run on background threads while the test polls DownloadCenter.tasks, keyed by id, until a task
 * reaches the wanted status. Before each test captureMediaStore clears earlier tasks and gives the
 * first 30 Downloads entries in-memory streams, so the bytes the app writes can be counted. The UI
 * tests set DownloadsScreen or AppRoot as content and act on a finished task. The rest check
 * progress, failure messages, pause, resume and cancel, and the DownloadManager request that
 * Downloader builds.
 */
package cn.garrivel.mts

import android.app.Application
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.DownloadCenter.Status
import cn.garrivel.mts.ui.screens.DownloadsScreen
import cn.garrivel.mts.util.Downloader
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J4, J25 and the rules of DownloadCenter: progress, failure, file-name check, pause/resume/cancel. */
@RunWith(AndroidJUnit4::class)
class DownloadsTest {
    @get:Rule(order = 0) val web = TestSite()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Filled per test by captureMediaStore; maps each Downloads entry URI to the bytes written
     * into it.
     */
    private lateinit var written: Map<Uri, ByteArrayOutputStream>

    @Before fun setUp() { written = captureMediaStore(app) }

    private fun task(key: Long) = DownloadCenter.tasks.value[key]
    /**
     * Calls get every 20 ms and returns its first non-null value, or throws an AssertionError
     * naming what once the timeout (10 s by default) has passed.
     */
    private fun <T> waitFor(what: String, timeoutMs: Long = 10_000, get: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) { get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test fun j4DownloadsPageShowsTaskAndRecordAndItsButtonsAct() {
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        // Downloads site resource 3 under the given file name.
        DownloadCenter.start(app, 3, "服务器规则.txt")
        val done = waitFor("download") { task(3)?.takeIf { it.status == Status.DONE } }
        compose.setContent { DownloadsScreen(onBack = {}) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("再次下载").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("已完成").assertExists()
        // The task card's only unlabeled button is delete: it removes the task and its file.
        compose.onNode(hasClickAction() and SemanticsMatcher("unlabeled") {
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }).performClick()
        // Delete removes the task from DownloadCenter and deletes the file's entry through the
        // resolver.
        assertNull(task(3)); assertTrue(done.uri in shadowOf(app.contentResolver).deletedUris)
        // The record survives as 再次下载, which fetches the same resource again; 清空 then removes
        // every task.
        compose.onAllNodesWithText("再次下载")[0].performClick()
        waitFor("again") { task(3)?.takeIf { it.status == Status.DONE } }
        compose.onNodeWithText("清空").performClick()
        assertTrue(DownloadCenter.tasks.value.isEmpty())
    }

    @Test fun j4FinishedTaskOpensItsFileFromTheDownloadsPage() {
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        DownloadCenter.start(app, 3, "服务器规则.txt")
        val done = waitFor("download") { task(3)?.takeIf { it.status == Status.DONE } }
        compose.setContent { AppRoot("downloads") }
        // 打开 on the finished task starts ACTION_VIEW for the task's stored URI.
        compose.onNodeWithText("打开").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(done.uri, view.data)
    }

    @Test fun j25AttachmentGoesToDownloadManagerWithTheLoginCookie() {
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        // Downloader hands the site path to the system DownloadManager instead of DownloadCenter;
        // the shadow records the request.
        Downloader.download(app, "/api/download/1", "新手指南.pdf")
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The newest request sits at index requestCount - 1.
        val req = shadowOf(dm.getRequest(dm.requestCount - 1L))
        assertEquals("${Api.baseUrl}/api/download/1", req.uri.toString())
        // The destination is Download/MTS under the given name.
        assertTrue(req.destination.toString().endsWith("Download/MTS/新手指南.pdf"))
        assertEquals("已开始下载：新手指南.pdf", ShadowToast.getTextOfLatestToast())
        // What the system downloader will send is accepted by the site as this user's download.
        val cookie = req.requestHeaders.single { it.first == "Cookie" }.second
        // Replays the request with a fresh client carrying only the copied Cookie header; the
        // guide's bytes come back only if the site takes it as the logged-in user.
        val call = OkHttpClient().newCall(Request.Builder().url(req.uri.toString()).header("Cookie", cookie).build())
        assertEquals("%PDF-1.4 MTS guide\n", call.execute().use { it.body!!.string() })
    }

    @Test fun progressIsReportedWhileRunningAndEndsAtTheFullLength() {
        // startUrl takes a full URL; Fixture's slow file lasts about 50 × 30 ms = 1.5 s, long
        // enough to catch it mid-run.
        DownloadCenter.startUrl(app, 9001, "${Fixture.url}/slow", "slow.bin")
        val mid = waitFor("progress") { task(9001)?.takeIf { it.status == Status.RUNNING && it.bytesDone > 0 } }
        // Midway, percent is strictly between 0 and 100 and a speed is already known.
        assertTrue(mid.percent in 1..99 && mid.speed > 0 && mid.etaSeconds >= 0)
        val done = waitFor("done") { task(9001)?.takeIf { it.status == Status.DONE } }
        assertEquals(100, done.percent)
        // All 50 × 4096 = 204800 bytes reached the captured stream.
        assertEquals(Fixture.SIZE, written.getValue(done.uri!!).size())
        val values = shadowOf(app.contentResolver).insertStatements.last().contentValues
        // The Downloads entry was inserted with RELATIVE_PATH Download/MTS.
        assertEquals("Download/MTS", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }

    @Test fun failuresAndUnsafeFileNamesEndAsFailedTasks() {
        DownloadCenter.startUrl(app, 9002, "${Fixture.url}/missing", "x.bin")
        // A 404 ends the task as FAILED, with the status code in its error.
        assertEquals("服务器返回 404", waitFor("404") { task(9002)?.takeIf { it.status == Status.FAILED } }.error)
        // Without a MediaStore entry the file goes straight to Download/MTS, where "../" is refused.
        Robolectric.buildContentProvider(NoMediaStore::class.java).create(MediaStore.AUTHORITY)
        DownloadCenter.startUrl(app, 9003, "${Fixture.url}/slow", "../evil.bin")
        assertEquals("非法文件名: ../evil.bin", waitFor("name") { task(9003)?.takeIf { it.status == Status.FAILED } }.error)
    }

    @Test fun pauseStopsResumeStartsAgainCancelDropsTheTask() {
        DownloadCenter.startUrl(app, 9004, "${Fixture.url}/slow", "p.bin")
        waitFor("start") { task(9004)?.takeIf { it.bytesDone > 0 } }
        // Pause sets PAUSED at once, and the task must stay identical through 700 ms, about 23 of
        // the slow file's 30 ms blocks.
        DownloadCenter.pause(9004)
        val paused = task(9004)!!
        assertEquals(Status.PAUSED, paused.status)
        Thread.sleep(700)
        assertEquals(paused, task(9004))
        // The paused download's entry is the first one inserted, /1; pausing deletes it, so a
        // resume cannot continue a partial file.
        val partial = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")
        waitFor("partial deleted") { partial.takeIf { it in shadowOf(app.contentResolver).deletedUris } }
        DownloadCenter.resume(9004)
        // Resume resets bytesDone to 0 at once and fetches the whole file again.
        assertEquals(0L, task(9004)!!.bytesDone)
        val done = waitFor("done") { task(9004)?.takeIf { it.status == Status.DONE } }
        assertEquals(Fixture.SIZE, written.getValue(done.uri!!).size())

        DownloadCenter.startUrl(app, 9005, "${Fixture.url}/slow", "c.bin")
        waitFor("start") { task(9005)?.takeIf { it.bytesDone > 0 } }
        // Cancel drops the task; 700 ms later it is still gone, so the running download did not
        // put it back.
        DownloadCenter.cancel(9005, app)
        Thread.sleep(700)
        assertNull(task(9005))
    }
}

/**
 * Gives the first MediaStore entries the app inserts in-memory streams (Robolectric has no media
 * provider) and drops the tasks earlier tests left; returns what the app wrote, by entry.
 */
fun captureMediaStore(app: Application): Map<Uri, ByteArrayOutputStream> {
    // Tasks live in the DownloadCenter singleton, so clearing first keeps those of earlier tests
    // out of this one.
    DownloadCenter.clearAll(app)
    val written = ConcurrentHashMap<Uri, ByteArrayOutputStream>()
    val resolver = shadowOf(app.contentResolver)
    // Entries /1 to /30 get a supplier; each open makes a new buffer and replaces the one stored
    // for that URI, so the map holds the last write.
    for (i in 1..30) {
        val uri = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$i")
        resolver.registerOutputStreamSupplier(uri) { ByteArrayOutputStream().also { written[uri] = it } }
    }
    return written
}

/** A media provider that takes no entries, so the app writes Download/MTS itself. */
class NoMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returning null from insert refuses every media entry.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** A local server for the rule tests: a slow file, a missing one, and a resource list out of rank order. */
object Fixture {
    /**
     * 50 blocks of 4096 bytes, 204800 in all.
     */
    const val SIZE = 50 * 4096
    /**
     * Started on first use and shared by all tests in the run; port 0 lets the system pick a free
     * port, read back for the URL.
     */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // SIZE bytes in 50 blocks, 30 ms apart, so progress, pause and cancel can be seen.
        server.createContext("/slow") { ex ->
            ex.sendResponseHeaders(200, SIZE.toLong())
            // runCatching swallows the write error when the client stops reading before all 50
            // blocks are sent.
            runCatching { ex.responseBody.use { out -> repeat(50) { out.write(ByteArray(4096) { 7 }); out.flush(); Thread.sleep(30) } } }
        }
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        // Three resources with rank_no 2, null and 1, so a list ordered by rank differs from the
        // order sent.
        server.createContext("/api/resources") { ex ->
            val body = ("{\"items\": [{\"id\": 1, \"filename\": \"two.txt\", \"size\": 10, \"rank_no\": 2}, " +
                "{\"id\": 2, \"filename\": \"Readme.txt\", \"size\": 10, \"rank_no\": null}, " +
                "{\"id\": 3, \"filename\": \"one.txt\", \"size\": 10, \"rank_no\": 1}]}").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // The server is never stopped; daemon threads let the JVM exit anyway, and a cached pool
        // serves requests side by side.
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }
}
