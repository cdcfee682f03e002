/*
 * Drives the login, register, forgot-password and reset flows through MainActivity, with TestSite
 * recording each mail it sends in site.mails. UI steps go through small helpers that find fields
 * by their label text and buttons by their text. Each UI test launches its own scenario, which
 * close() ends after the test. The tests then confirm the site's side by calling Api and web.login
 * directly, and check the cookie jar of Api's client under concurrent use.
 */
package cn.garrivel.mts

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import kotlin.concurrent.thread
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J8-J11 through MainActivity against the stand-in site, then the rules they rest on. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AuthTest {
    @get:Rule(order = 0) val web = TestSite()
    // A standard test dispatcher runs the screens' coroutines on the main thread after each network call
    // (the default unconfined one resumes them on the I/O thread, where Toast and navigation fail).
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Kept so close() can end the activity launched in a test; stays null if the test never
     * launches one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val site get() = web.site

    @After fun close() { scenario?.close() }

    private fun launch(link: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A link turns the launch into an ACTION_VIEW intent carrying the URI, the way a tapped
        // reset link arrives.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Polls for up to 15 s until at least one node shows the text; with substring set, any node
     * containing it counts.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode needs exactly one match, so each label must belong to a single editable field on
     * screen.
     */
    private fun type(label: String, value: String) { rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value) }
    private fun click(text: String) { rule.onNodeWithText(text).performClick() }
    /**
     * Index i counts toggleable nodes in tree order; the register test ticks 0 and 1 for the two
     * agreements.
     */
    private fun tick(i: Int) { rule.onAllNodes(isToggleable())[i].performClick() }
    /**
     * Reads site.mails under a lock on site and returns the bodies, in list order, of the mails
     * addressed to email.
     */
    private fun mailsTo(email: String) = synchronized(site) { site.mails.filter { it.first == email }.map { it.second } }

    /** 首页 → 我的 → 登录 / 注册. */
    private fun openLogin() {
        launch(); waitText("我的"); click("我的")
        waitText("登录 / 注册"); click("登录 / 注册"); waitText("忘记密码")
    }

    private fun submitLogin(email: String, password: String) {
        type("邮箱", email); type("密码", password)
        // The agreement box is ticked by clicking its label text; the wait ends only once the
        // captcha prompt has appeared.
        click("我已阅读并同意《游玩协议》和《隐私政策》"); click("登录")
        waitText("请依次点击：", substring = true)
    }

    /** Taps the prompt's characters where they are drawn: in order, or in reverse for a wrong answer. */
    private fun solveCaptcha(right: Boolean = true) {
        // The text after the full-width colon, split on spaces, gives the characters in the order
        // asked; each is then tapped on its own node.
        val prompt = rule.onNode(hasText("请依次点击：", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text][0].text.substringAfter("：").split(" ")
        (if (right) prompt else prompt.reversed()).forEach { rule.onNodeWithText(it).performTouchInput { click() } }
    }

    /**
     * Asks the site for a reset mail through Api, then takes the first http URL ending in /reset/
     * and a token from the newest mail to that address; the !! fails the test if none was sent.
     */
    private fun resetLink(email: String): String = runBlocking {
        Api.post("/api/auth/forgot", JSONObject().put("email", email))
        Regex("http\\S+/reset/\\w+").find(mailsTo(email).last())!!.value
    }

    /** The site's message when logging in fails, null when it works. */
    private fun apiLogin(email: String, password: String) = runCatching { web.login(email, password) }.exceptionOrNull()?.message

    @Test fun j8LoginThroughTheCaptchaShowsTheUserOnTheTabs() {
        openLogin()
        submitLogin(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        solveCaptcha()
        // Back on 我的, now with the account.
        waitText("退出登录")
        rule.onNodeWithText(TestSite.PLAYER).assertExists()
    }

    @Test fun j9RegisterWithTheMailedCodeThenLogIn() {
        // The nanoTime suffix gives each run a fresh address, so registration never meets an
        // existing account.
        val email = "j9${System.nanoTime()}@mts.example"
        openLogin(); click("注册账号"); waitText("获取验证码")
        type("邮箱", email); click("获取验证码")
        rule.waitUntil(10_000) { mailsTo(email).isNotEmpty() }
        // The mailed code is the first run of six digits in the newest mail to this address.
        type("验证码", Regex("\\d{6}").find(mailsTo(email).last())!!.value)
        type("密码（至少 6 位）", "secret1"); type("确认密码", "secret1")
        tick(0); tick(1)
        click("注册")
        waitText("忘记密码")
        // Registration returns to the login page (its 忘记密码 link shows) and reports success by
        // toast, read from Robolectric's shadow.
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast())
        submitLogin(email, "secret1"); solveCaptcha()
        waitText("退出登录")
    }

    @Test fun j10ForgotMailsTheResetLink() {
        val email = TestSite.PLAYER
        openLogin(); click("忘记密码"); waitText("发送重置邮件")
        type("邮箱", email); click("发送重置邮件")
        waitText("重置邮件已发送，请查收邮箱")
        assertTrue(mailsTo(email).last().contains("${site.baseUrl}/reset/"))
    }

    @Test fun j11ResetLinkOpensTheAppAndSetsTheNewPassword() {
        val email = TestSite.PLAYER
        launch(resetLink(email)); waitText("确认重置")
        type("新密码（至少 6 位）", "newpass1"); type("确认新密码", "newpass1"); click("确认重置")
        // waitForIdle inside the condition lets queued coroutines run before the toast is read
        // again.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "密码已重置，请使用新密码登录" }
        // The login opens in the reset page's place, over the home tab.
        waitText("忘记密码")
        // The site now refuses the old password and accepts the new one.
        assertEquals("邮箱或密码错误", apiLogin(email, TestSite.PLAYER_PASSWORD))
        assertNull(apiLogin(email, "newpass1"))
    }

    @Test fun loginChecksFieldsThenAgreementBeforeTheCaptcha() {
        openLogin()
        // Empty fields are checked first, then the agreement; neither failure may open the
        // captcha, which the last assertion confirms.
        click("登录"); waitText("请填写邮箱和密码")
        type("邮箱", TestSite.PLAYER); type("密码", TestSite.PLAYER_PASSWORD)
        click("登录"); waitText("请先勾选并同意游玩协议与隐私政策")
        assertTrue(rule.onAllNodesWithText("请依次点击：", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun registerChecksRunInOrder() {
        openLogin(); click("注册账号"); waitText("获取验证码")
        // Each step adds just enough input to pass the previous check, so the messages prove the
        // order: email format, length ("abc12" has five characters), match, code, then both
        // agreements with only one ticked.
        val steps = listOf<Pair<() -> Unit, String>>(
            {} to "请输入正确的邮箱",
            { type("邮箱", "r@mts.example"); type("密码（至少 6 位）", "abc12") } to "密码至少 6 位",
            { type("密码（至少 6 位）", "abc123"); type("确认密码", "abc124") } to "两次输入的密码不一致",
            { type("确认密码", "abc123") } to "请输入邮箱验证码",
            { type("验证码", "123456"); tick(0) } to "请先阅读并同意两份协议",
        )
        steps.forEach { (act, msg) -> act(); click("注册"); waitText(msg) }
    }

    @Test fun wrongCaptchaShowsTheSiteMessageAndANewChallenge() {
        openLogin()
        submitLogin(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        // Tapping in reverse gives a wrong answer; the app shows the site's message and a new
        // prompt, and the tabs stay hidden.
        solveCaptcha(right = false)
        waitText("验证码错误，请重试")
        waitText("请依次点击：", substring = true)
        rule.onNodeWithText("我的").assertDoesNotExist()
    }

    @Test fun wrongPasswordShowsTheSiteMessage() {
        openLogin()
        submitLogin(TestSite.PLAYER, "not-the-password")
        solveCaptcha()
        waitText("邮箱或密码错误")
    }

    @Test fun resetWithAnExpiredOrUnknownTokenShowsTheSiteMessage() {
        val email = TestSite.PLAYER
        val link = resetLink(email)
        // site.now is swapped for a clock 31 minutes ahead, so the real link is reported as
        // expired; the unknown token fails as invalid.
        val realNow = site.now
        site.now = { realNow() + 31 * 60_000 }
        for ((l, msg) in listOf(link to "重置链接已过期", "${site.baseUrl}/reset/unknown" to "重置链接无效")) {
            launch(l); waitText("确认重置")
            type("新密码（至少 6 位）", "newpass1"); type("确认新密码", "newpass1"); click("确认重置")
            waitText(msg)
            // Each link gets its own activity, closed before the next launch replaces the scenario
            // field.
            scenario?.close()
        }
        // Neither failed reset changed the password.
        assertNull(apiLogin(email, TestSite.PLAYER_PASSWORD))
    }

    @Test fun loginCookiesSavedFromManyThreadsAreAllKeptAndAnExpiredOneIsNotSent() {
        // Works on the cookie jar of Api's shared client directly, with no request to the site.
        val jar = Api.httpClient().cookieJar
        val url = Api.url("/").toHttpUrl()
        // Host-only cookies that never expire unless expiresAt is given; eight threads each save
        // 200 distinct names while also loading.
        fun cookie(name: String, expiresAt: Long = Long.MAX_VALUE) =
            Cookie.Builder().name(name).value("v").hostOnlyDomain(url.host).expiresAt(expiresAt).build()
        (0 until 8).map { t -> thread { repeat(200) { i -> jar.saveFromResponse(url, listOf(cookie("c${t}_$i"))); jar.loadForRequest(url) } } }
            .forEach { it.join() }
        // 8 × 200 = 1600: every cookie saved during the concurrent writes must still be there.
        assertEquals(1600, jar.loadForRequest(url).size)
        // A cookie expiring 300 ms from now is sent at first; after the 400 ms sleep
        // loadForRequest leaves it out.
        jar.saveFromResponse(url, listOf(cookie("short", System.currentTimeMillis() + 300)))
        assertTrue(jar.loadForRequest(url).any { it.name == "short" })
        Thread.sleep(400)
        assertTrue(jar.loadForRequest(url).none { it.name == "short" })
    }
}
