/*
 * Drives HomeScreen, ResourcesScreen, MapScreen and GuideScreen against a fresh TestSite, with
 * sessions made by session() and awaited through awaitLogin. Downloads go through DownloadCenter,
 * and each test reads the task under the resource's id to follow it. captureMediaStore records
 * what the app writes to the media store. The sort test points Api at Fixture.url and does not use
 * the site.
 */
package cn.garrivel.mts

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.GuideScreen
import cn.garrivel.mts.ui.screens.HomeScreen
import cn.garrivel.mts.ui.screens.MapScreen
import cn.garrivel.mts.ui.screens.ResourcesScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J2 home, J3 resources (with the sort and search rules), J20 map, J21 guide. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeTest {
    @get:Rule(order = 0) val web = TestSite()
    // Queueing, as in CenterTest: with the unconfined one, a screen's answer is written from an IO
    // thread and now and then never reached the screen (j2's load error).
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * The application context is what captureMediaStore and the content resolver shadow work on.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * With substring set, a test can wait for part of a longer text, such as the opening of the
     * download agreement.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(8_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * session(true) does not log in; it only waits for a login that web.login must already have
     * made on the site.
     */
    private fun session(loggedIn: Boolean) = SessionViewModel().also { if (loggedIn) awaitLogin(it) }
    // The session's answer comes back on the main looper, which only a compose fetch or this idles.
    private fun awaitLogin(vm: SessionViewModel) = compose.waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); vm.loggedIn }

    @Test fun j2HomeShowsTheSiteAndDownloadsAfterTheAgreement() {
        captureMediaStore(app)
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        val vm = session(true)
        var guide = 0
        Api.baseUrl = "http://127.0.0.1:1"   // nothing loads: the error and its retry
        compose.setContent { HomeScreen(vm, { guide++ }, {}, {}, {}, {}, {}, {}) }
        waitText("加载失败，请检查网络后重试")
        // The address goes back to the real site before 重试, so the retry has to fetch again rather
        // than reuse the failed answer.
        Api.baseUrl = web.site.baseUrl
        compose.onNodeWithText("重试").performClick()
        waitText("新手指南.pdf")
        compose.onNodeWithText("Steve").assertExists()
        compose.onNodeWithText("play.mts.example:25565").assertExists()
        // 刷新 reads the game server again (force=1).
        web.site.server.put("players_online", 7)
        compose.onNodeWithText("刷新").performClick()
        waitText("7/50")
        // Pinned banner and list entry; the banner opens the detail dialog and ✕ hides it.
        compose.onAllNodesWithText("服务器维护通知")[0].performClick()
        waitText("停服维护", substring = true)
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("✕").performClick()
        // After ✕ closes the banner, only the list entry keeps the title.
        assertEquals(1, compose.onAllNodesWithText("服务器维护通知").fetchSemanticsNodes().size)
        compose.onNodeWithText("积分商城上线").assertExists()
        compose.onNodeWithText("使用指南").performClick()
        assertEquals(1, guide)
        // Latest resources: 下载 → the site's agreement → 同意并下载 starts the download.
        compose.onAllNodesWithText("下载")[0].performClick()
        waitText("下载即表示你同意", substring = true)
        compose.onNodeWithText("同意并下载").performClick()
        compose.waitUntil(8_000) { DownloadCenter.tasks.value[1]?.status == DownloadCenter.Status.DONE }
    }

    @Test fun j3ResourcesGateTheDownloadOnLoginAndTheAgreement() {
        // written maps each Uri the app wrote to the content stored there, read back below through
        // the task's uri.
        val written = captureMediaStore(app)
        val vm = session(false)
        var login = 0
        compose.setContent { ResourcesScreen(vm, onOpenLogin = { login++ }) }
        waitText("服务器规则.txt")
        // Tapping a file while logged out only calls onOpenLogin and starts nothing.
        compose.onNodeWithText("服务器规则.txt").performClick()
        assertEquals(1, login)
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD); vm.refresh()
        // vm.refresh answers on the main looper, so the test waits here before searching, or the
        // tap below would ask for a login again.
        awaitLogin(vm)
        // The filter 规则 keeps 服务器规则.txt and hides 新手指南.pdf.
        compose.onNodeWithText("搜索资源").performTextInput("规则")
        compose.onNodeWithText("新手指南.pdf").assertDoesNotExist()
        compose.onNodeWithText("服务器规则.txt").performClick()
        waitText("下载即表示你同意", substring = true)
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(8_000) { DownloadCenter.tasks.value[3]?.status == DownloadCenter.Status.DONE }
        // The file lands in Download/MTS with the site's bytes, and the site records the download.
        assertEquals("1. 文明游戏\n2. 禁止外挂\n", written.getValue(DownloadCenter.tasks.value[3]!!.uri!!).toString())
        // The last insert into the content resolver is this file's entry, and _display_name is the
        // name shown in Download/MTS.
        val values = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertEquals("服务器规则.txt", values.getAsString("_display_name"))
        // The site lists a user's downloads newest first, so index 0 is the download just made.
        val mine = JSONObject(runBlocking { Api.get("/api/me/downloads") }).getJSONArray("items").getJSONObject(0)
        assertEquals(3L, mine.getLong("resource_id"))
    }

    @Test fun resourcesSortByRankWithUnrankedLastAndFilterByName() {
        Api.baseUrl = Fixture.url   // a resource list in the order rank 2, none, 1
        compose.setContent { ResourcesScreen(session(false), onOpenLogin = {}) }
        waitText("共 3 个文件")
        // The unmerged tree gives each filename its own node. Sorting by top and then left gives
        // on-screen reading order, whatever order the semantics tree holds.
        val order = compose.onAllNodesWithText(".txt", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        // Ranks 1 and 2 come first in rank order, and the unranked Readme.txt comes last.
        assertEquals(listOf("one.txt", "two.txt", "Readme.txt"), order)
        // The query READ still finds Readme.txt, so the name filter ignores case.
        compose.onNodeWithText("搜索资源").performTextInput("READ")
        compose.onNodeWithText("one.txt").assertDoesNotExist()
        compose.onNodeWithText("Readme.txt").assertExists()
        // The field now shows READ, so it can be found by that text; adding x gives READx, which
        // matches no file and brings up the empty message.
        compose.onNodeWithText("READ").performTextInput("x")
        compose.onNodeWithText("没有找到匹配的资源").assertExists()
    }

    @Test fun j20MapAsksForLoginThenLoadsTheSitePageWithTheCookie() {
        val vm = session(false)
        var login = 0
        compose.setContent { MapScreen(vm, { login++ }, {}) }
        compose.onNodeWithText("去登录").performClick()
        assertEquals(1, login)
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD); vm.refresh()
        awaitLogin(vm)
        // waitForIdle lets the logged-in map compose its WebView before the view tree is searched.
        compose.waitForIdle()
        val view = shadowOf(compose.activity.window.decorView.findWebView()!!)
        assertEquals("${Api.baseUrl}/map-view", view.lastLoadedUrl)
        // The login cookie goes in as an extra header of the page load, so the page sees the same
        // session as the app.
        val cookie = view.lastAdditionalHttpHeaders.getValue("Cookie")
        assertTrue(cookie.contains("mts_session="))
        // The site greets the logged-in user on that page.
        assertTrue(runBlocking { Api.get("/map-view") }.contains("欢迎，Steve"))
    }

    @Test fun j21GuideShowsThePagesShippedWithTheApp() {
        compose.setContent { GuideScreen(onBack = {}) }
        // The guide pages come with the app, so no site answer is needed; the page count is enough
        // to know they loaded.
        waitText("共 3 页")
        compose.onNodeWithContentDescription("指南第 1 页").assertExists()
    }

    /**
     * Searches the view tree depth first and returns the first WebView it meets, or null when
     * there is none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findWebView() } }
}
