package cn.garrivel.mts

import androidx.compose.ui.platform.AndroidUiDispatcher
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.stubs.StubSite
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers

/**
 * Starts a fresh stand-in site for each test and points the app's own server address at it, then,
 * when [email] is given, logs that seeded user in through the site's captcha and login. Use it as the
 * outer rule (order = 0), so the activity starts only after this. An activity started by hand is
 * closed at the end of its test (`ActivityScenario.launch(...).use { }`), or it keeps Compose busy in
 * the next one.
 */
class TestSite(private val email: String? = null, private val password: String? = null) : ExternalResource() {
    lateinit var site: StubSite

    override fun before() {
        // Robolectric drops the main looper's messages between tests. A Compose dispatch posted as the
        // last test ended (say, a screen's network answer) is lost with them, and AndroidUiDispatcher
        // then waits for it for ever: snapshot changes are never applied and no test gets idle again.
        // Post it anew.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
        site = StubSite().start()
        Api.baseUrl = site.baseUrl
        if (email != null) login(email, password!!)
    }

    override fun after() = site.stop()

    /** Taps the prompt's characters where the challenge says they are, then logs in. */
    fun login(email: String, password: String): String = runBlocking {
        val c = JSONObject(Api.get("/api/auth/captcha"))
        val chars = c.getJSONArray("chars").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val clicks = c.getString("prompt").map { ch -> chars.first { it.getString("ch") == ch.toString() } }
            .map { JSONObject().put("x", it.getDouble("x")).put("y", it.getDouble("y")) }
        Api.post("/api/auth/login", JSONObject().put("email", email).put("password", password)
            .put("captcha_token", c.getString("token")).put("clicks", JSONArray(clicks)).put("client", "app"))
    }

    companion object {
        const val ADMIN = "admin@mts.example"
        const val ADMIN_PASSWORD = "admin123"
        const val PLAYER = "player@mts.example"
        const val PLAYER_PASSWORD = "player123"
    }
}

/**
 * Waits until [text] is on the screen. The clock is moved by hand: screens that poll or animate
 * forever never let Compose become idle, so auto-advance would wait for nothing.
 */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 20_000) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" did not appear" }
        mainClock.advanceTimeBy(50)
        Thread.sleep(10)
    }
}
