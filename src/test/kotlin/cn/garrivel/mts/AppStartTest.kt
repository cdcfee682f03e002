/*
 * Launches MainActivity with TestSite serving the site and checks what the compose tree shows
 * after start. It looks for the four tab labels once the splash is gone, an update dialog that 忽略
 * dismisses, or a forced-update message that stays. Two tests edit site.site.version before
 * launch, so the version the app reads differs per test.
 */
package cn.garrivel.mts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J1: MainActivity against the stand-in site – splash, then the four tabs or the update gate. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 makes this the outer rule, so the site is up before the compose rule starts and
     * stays up until that rule has finished.
     */
    @get:Rule(order = 0) val site = TestSite()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun splashThenHomeWithFourTabs() {
        // With auto-advance off, the main clock moves only when the test advances it, so the
        // splash can be caught at a fixed time.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(1_000)
            // Still the splash: no tabs before 1.5 s.
            compose.onAllNodesWithText("积分兑换").assertCountEquals(0)
            compose.awaitText("积分兑换")
            listOf("首页", "资源", "积分兑换", "我的").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
            compose.onAllNodesWithText("发现新版本").assertCountEquals(0)
        }
    }

    @Test
    fun newerVersionShowsTheUpdateDialog() {
        // Raising versionCode to 27 in the version JSON the app reads announces a newer build, so
        // the dialog appears before the tabs.
        site.site.version.put("versionCode", 27).put("versionName", "3.6")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("发现新版本")
            compose.onNodeWithText("忽略").performClick()
            compose.awaitText("积分兑换")
        }
    }

    @Test
    fun forcedUpdateHasNoWayPast() {
        site.site.version.put("versionCode", 27).put("force", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("必须更新后才能继续使用")
            compose.onAllNodesWithText("忽略").assertCountEquals(0)
            // Three seconds of clock time, well past the splash, still bring no tabs: the forced
            // message has no timeout and no way past.
            compose.mainClock.advanceTimeBy(3_000)
            compose.onAllNodesWithText("积分兑换").assertCountEquals(0)
            compose.onNodeWithText("必须更新后才能继续使用").assertExists()
        }
    }
}
