/*
 * Tests the 我的 tab and the pages it opens by setting AppRoot, or a single screen, as content of a
 * plain ComponentActivity, with the player already logged in on the site. Each test taps through
 * the UI, then checks the result on the site through Api, in the toasts Robolectric records, or in
 * app singletons such as Api.baseUrl, DownloadCenter.tasks and SplashStorage. Buttons are found by
 * text plus a click action, so a title repeating a button label never clashes with it. Validation
 * tests feed input in steps, each fixing the previous error, to show the order in which the checks
 * run.
 */
package cn.garrivel.mts

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.DownloadCenter
import cn.garrivel.mts.data.SplashStorage
import cn.garrivel.mts.ui.screens.DeletionScreen
import cn.garrivel.mts.ui.screens.FeedbackScreen
import cn.garrivel.mts.ui.screens.PasswordScreen
import cn.garrivel.mts.ui.screens.SettingsScreen
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J2's tabs, J7, J12-J19 (我的 and the pages it opens) against the stand-in site, then the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CenterTest {
    /**
     * Passing an account makes the site start with that user logged in, which the account pages
     * need.
     */
    @get:Rule(order = 0) val web = TestSite(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
    // A queueing dispatcher: with the default unconfined one, a coroutine resumed after an IO switch
    // stays on the IO thread, where the screens' toasts cannot run.
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val site get() = web.site
    private val activity get() = rule.activity
    private fun setContent(content: @Composable () -> Unit) = rule.setContent(content)

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shown(text, substring) }
    private fun waitToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
    /**
     * With no label any editable node matches, for screens with a single text field; with a label
     * only the field showing that text matches.
     */
    private fun field(label: String? = null) = rule.onNode(hasSetTextAction() and (label?.let { hasText(it) } ?: hasSetTextAction()))
    private fun type(value: String, label: String? = null) = field(label).performTextReplacement(value)
    /**
     * Returns what the field holds, as opposed to its label.
     */
    private fun fieldText(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Requiring a click action skips plain text with the same words, such as a page title matching
     * its button.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Fetches a site path through Api with the current cookies and parses the body as a JSON
     * object.
     */
    private fun get(path: String) = runBlocking { JSONObject(Api.get(path)) }

    /** AppRoot as MainActivity builds it past the splash, opened at [route]; then [entry] is tapped. */
    private fun open(route: String, entry: String? = null) {
        // AppRoot opens at the given route; the optional entry is tapped once it shows.
        setContent { AppRoot(route) }
        if (entry != null) { waitText(entry); click(entry) }
    }

    @Test fun j2HomeTabComesBackAfterResourcesWasOpenedFromHome() {
        open("home"); waitText("最新资源")
        click("资源下载"); waitText("个文件", substring = true)
        click("首页"); waitText("最新资源")
        // The resource list, marked by its 个文件 count, must be gone once 首页 is tapped again.
        assertTrue(!shown("个文件", substring = true))
    }

    @Test fun j7MyPageShowsTheAccountAndLogsOut() {
        open("center")
        waitText(TestSite.PLAYER); waitText("Steve")
        listOf("下载次数", "已签协议", "注册时间", "登录记录", "反馈", "修改密码", "注销", "关于").forEach { assertTrue(it, shown(it)) }
        // A player sees no 管理 entry.
        assertTrue(!shown("管理"))
        click("退出登录")
        waitText("你还没有登录")
        assertTrue(!shown("修改密码"))
        // Logging out must also end the site session and drop the cookie: /api/me fails and Api
        // has no cookie header left.
        rule.waitUntil(10_000) { runCatching { get("/api/me") }.isFailure }
        rule.waitUntil(10_000) { Api.cookieHeader() == null }
    }

    @Test fun j12FeedbackIsSavedOnTheSite() {
        open("center", "反馈"); waitText("提交反馈")
        type("希望多办建筑比赛"); click("提交反馈")
        waitToast("反馈已提交到管理后台")
        waitText("上次更新：刚刚")
        assertEquals("希望多办建筑比赛", get("/api/me/feedback").getString("content"))
    }

    @Test fun feedbackNeedsFiveCharactersAfterTrimming() {
        setContent { FeedbackScreen(onBack = {}) }
        waitText("提交反馈")
        // The padded text has three characters inside the spaces, fewer than five once trimmed, so
        // nothing is sent and the stored feedback stays empty.
        type("  太短了  "); click("提交反馈")
        waitToast("反馈内容至少 5 个字")
        assertEquals("", get("/api/me/feedback").getString("content"))
    }

    @Test fun j13PasswordChangeClearsTheFields() {
        open("center", "修改密码"); waitText("确认新密码")
        type(TestSite.PLAYER_PASSWORD, "原密码"); type("newpass1", "新密码（至少 6 位）"); type("newpass1", "确认新密码")
        click("提交"); waitText("密码已修改")
        // After a successful change all three fields read empty again.
        listOf("原密码", "新密码（至少 6 位）", "确认新密码").forEach { assertEquals("", fieldText(it)) }
        // web.login succeeding with the new password shows the site took the change.
        web.login(TestSite.PLAYER, "newpass1")
    }

    @Test fun passwordChecksRunInOrderThenTheSiteDecides() {
        setContent { PasswordScreen(onBack = {}) }
        // Each step fixes only the previous complaint: old password missing, then "12" too short,
        // then a mismatch, and finally the site rejects "wrong-old".
        val steps = listOf<Pair<() -> Unit, String>>(
            { type("12", "新密码（至少 6 位）"); type("34", "确认新密码") } to "请输入原密码",
            { type("wrong-old", "原密码") } to "新密码至少 6 位",
            { type("newpass1", "新密码（至少 6 位）") } to "两次输入的新密码不一致",
            { type("newpass1", "确认新密码") } to "原密码错误",
        )
        steps.forEach { (act, msg) -> act(); click("提交"); waitText(msg) }
    }

    @Test fun j14DeletionRequestGoesPending() {
        open("center", "注销"); waitText("提交注销申请")
        // Spaces around the sentence are accepted, so the screen trims before comparing.
        type(" 我确认永久删除账户 "); click("提交注销申请")
        waitText("已提交注销申请，正在等待管理员审核")
        assertEquals("pending", get("/api/me/deletion").getString("status"))
    }

    @Test fun deletionNeedsTheExactSentenceAndARejectedRequestMayBeSentAgain() {
        // Builds a rejected request without the UI: the player asks for deletion, the admin
        // rejects the first listed request, and the player logs back in.
        runBlocking { Api.postJson("/api/me/deletion", mapOf("confirm" to "我确认永久删除账户")) }
        web.login(TestSite.ADMIN, TestSite.ADMIN_PASSWORD)
        val id = get("/api/admin/deletion-requests").getJSONArray("items").getJSONObject(0).getLong("id")
        runBlocking { Api.post("/api/admin/deletion-requests/$id/reject") }
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        setContent { DeletionScreen(onBack = {}) }
        waitText("上次的注销申请已被管理员驳回，如有疑问请联系管理员")
        val button = rule.onNode(hasText("提交注销申请") and hasClickAction())
        // The button stays disabled until the exact sentence is typed; a close variant is not
        // enough.
        button.assertIsNotEnabled()
        type("我确认删除账户"); button.assertIsNotEnabled()
        type("我确认永久删除账户"); button.assertIsEnabled()
    }

    @Test fun j15ConsentsListsTheAgreementsSignedAtRegistration() {
        val email = "j15@mts.example"
        // Registers a fresh account through Api with the mailed six-digit code, so its consents
        // come only from registration.
        runBlocking {
            Api.post("/api/auth/send-code", JSONObject().put("email", email))
            val code = Regex("\\d{6}").find(synchronized(site) { site.mails.last { it.first == email }.second })!!.value
            Api.post("/api/auth/register", JSONObject().put("email", email).put("password", "secret1").put("code", code))
        }
        web.login(email, "secret1")
        open("center", "已同意的协议")
        waitText("服务器游玩许可协议")
        listOf("个人信息保护政策", "共 2 条").forEach { assertTrue(it, shown(it)) }
        // Records carry the loopback address the test's requests came from.
        assertTrue(shown("IP: 127.0.0.1"))
    }

    @Test fun j16LoginRecordsShowTheAppLogin() {
        open("center", "登录记录")
        waitText("App")
        // The only login so far appears as the latest record, from the App.
        assertTrue(shown("最近 1 次", substring = true))
        assertTrue(shown("IP: 127.0.0.1"))
    }

    @Test fun j17AboutShowsThePolicyAndStartsTheUpdateDownload() {
        open("center", "关于"); waitText("检查更新")
        // The about text's tags become styles, never visible text.
        assertTrue(shown("<mark>承诺</mark>", substring = true).not() && shown("承诺：不上传任何敏感用户信息", substring = true))
        click("个人信息保护政策")
        waitText("我们只收集登录所需的邮箱", substring = true)
        click("关闭")
        // A newer version with a download URL makes the check start the download.
        site.version.put("versionCode", 27).put("versionName", "3.6").put("url", "/app/MTS-3.6.apk")
        click("检查更新")
        waitText("发现新版本 3.6，已开始下载", substring = true)
        // The update download is tracked in DownloadCenter under the key -1000, with a file name
        // matching the URL's last segment.
        assertEquals("MTS-3.6.apk", DownloadCenter.tasks.value[-1000L]?.filename)
    }

    @Test fun updateCheckComparesWithVersionCode26AndTellsAForcedUpdate() {
        open("about"); waitText("检查更新")
        // With the site at versionCode 26 the check reports up to date; raising it to 30 with
        // force set gives the forced message.
        click("检查更新"); waitText("已是最新版本")
        site.version.put("versionCode", 30).put("versionName", "4.0").put("force", true)
        click("检查更新"); waitText("发现强制更新 4.0", substring = true)
    }

    @Test fun j18PickedSplashImagesAreCopiedShownAndReset() {
        open("about", "自定义启动图"); waitText("当前使用默认启动图")
        // Both content URIs get fake image bytes in Robolectric's resolver, so the app can read
        // them when it copies.
        val uris = (1..2).map { Uri.parse("content://media/external/images/media/$it") }
        uris.forEach { shadowOf(activity.contentResolver).registerInputStream(it, ByteArrayInputStream("image $it".toByteArray())) }
        click("从相册选择启动图片")
        // The picker the screen started is answered with both URIs in ClipData, as a multi-select
        // gallery returns them.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data)
        waitText("已添加 2 张 · 每次启动随机一张")
        assertEquals("已添加 2 张启动图", ShadowToast.getTextOfLatestToast())
        // The images are copied into SplashStorage; random picks one of them, and after the reset
        // it returns null.
        val stored = SplashStorage.images(activity)
        assertEquals(2, stored.size)
        assertTrue(SplashStorage.random(activity) in stored)
        click("恢复默认启动图"); waitText("当前使用默认启动图")
        assertNull(SplashStorage.random(activity))
    }

    @Test fun j19ACheckedAddressIsUsedForTheNextRequest() {
        // Starts from the default address so the saved one can be seen replacing it.
        Api.baseUrl = Api.DEFAULT_BASE_URL
        open("about", "服务器地址"); waitText("检测并保存")
        // The trailing slash is dropped on save: Api.baseUrl ends up equal to the address without
        // it.
        type(site.baseUrl + "/"); click("检测并保存")
        waitText("连接成功", substring = true)
        assertEquals(site.baseUrl, Api.baseUrl)
        // The next request goes to the saved site, whose version.json reports 26.
        assertEquals(26, get("/app/version.json").getInt("versionCode"))
    }

    @Test fun aBadServerAddressIsNotSaved() {
        setContent { SettingsScreen(onBack = {}) }
        // A closed port fails to connect and a path without the site fails the site check; either
        // way Api.baseUrl keeps the TestSite address.
        for ((address, msg) in listOf("http://127.0.0.1:1" to "连接失败", site.baseUrl + "/missing" to "该地址不是可用的站点")) {
            type(address); click("检测并保存")
            waitText(msg, substring = true)
            assertEquals(site.baseUrl, Api.baseUrl)
        }
    }
}
