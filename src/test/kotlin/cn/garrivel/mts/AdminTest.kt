/*
 * Runs the admin screen and its helpers under Robolectric, using a TestSite rule built with the
 * admin credentials. Tests drive the UI by visible text and clickable nodes, then confirm each
 * effect through direct Api calls, so every step checks both what the screen shows and what the
 * server stored. Some tests first file a deletion request as the player and log back in as admin,
 * because the deletion tab and the rejection need an existing request.
 */
package cn.garrivel.mts

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.AdminScreen
import cn.garrivel.mts.ui.screens.AnnouncementSaveButton
import cn.garrivel.mts.ui.screens.decideDeletionRequest
import cn.garrivel.mts.ui.screens.remove
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J24 admin page, and its rules: a non-admin refused, edit versus new announcement, rejecting a deletion. */
@RunWith(AndroidJUnit4::class)
// Wide enough for all five tabs of the scrollable tab row.
@Config(qualifiers = "w600dp-h1600dp")
class AdminTest {
    /**
     * Order 0 makes the site rule wrap the compose rule, so it is set up before the composition
     * and torn down after it.
     */
    @get:Rule(order = 0) val site = TestSite(TestSite.ADMIN, TestSite.ADMIN_PASSWORD)
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Waits up to 8 seconds until the presence of nodes containing text matches gone. By default
     * it waits for at least one to appear; with gone = true it waits until none remain.
     */
    private fun waitText(text: String, gone: Boolean = false) =
        compose.waitUntil(8_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone }
    /**
     * index picks among clickable nodes with that text, in tree order, so ("删除", 3) is the fourth
     * delete button on screen.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()
    /**
     * Reads a list endpoint as the current session and turns its items array into a plain list of
     * JSON objects.
     */
    private fun rows(path: String) = runBlocking { JSONObject(Api.get(path)).getJSONArray("items") }.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun home() = runBlocking { Parsers.announcements(Api.get("/api/announcements")) }.map { it.title }
    /**
     * Files the request as the player, using the confirmation phrase, then switches back, so later
     * screens and calls run with admin rights.
     */
    private fun requestDeletion() {
        site.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        assertTrue(runBlocking { Api.postJson("/api/me/deletion", mapOf("confirm" to "我确认永久删除账户")) }.ok())
        site.login(TestSite.ADMIN, TestSite.ADMIN_PASSWORD)
    }

    @Test fun j24AdminListsTheSiteAndManagesIt() {
        requestDeletion()
        compose.setContent { AdminScreen(SessionViewModel(), {}) }
        // Waits for the admin data to load before switching tabs.
        waitText("Steve")
        click("公告")
        click("新建公告")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("开服一周年")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("周末双倍积分")
        click("保存")
        // The editor counts as closed once no text field is left on screen.
        compose.waitUntil(8_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }   // the editor closed
        waitText("开服一周年")
        assertTrue("开服一周年" in home())
        // The delete index is the announcement's position in the admin API list. This assumes the
        // screen lists rows in the same order.
        click("删除", rows("/api/admin/announcements").indexOfFirst { it.getString("title") == "开服一周年" })
        waitText("开服一周年", gone = true)
        assertFalse("开服一周年" in home())
        click("表单")
        waitText("活动报名")
        // The fixed indices here and below depend on the rows the test site starts with.
        click("删除", 1)
        waitText("活动报名", gone = true)
        click("资源")
        waitText("光影设置.json")
        click("删除", 3)
        waitText("光影设置.json", gone = true)
        // The resource with id 4 must be the one removed by the fourth delete button.
        assertTrue(runBlocking { Parsers.resources(Api.get("/api/resources")) }.none { it.id == 4L })
        click("注销申请")
        waitText("player@mts.example")
        click("通过")
        waitText("已通过")
        // After approval, logging in as the player must fail with the credentials error, which
        // shows the account is gone.
        assertEquals("邮箱或密码错误", runCatching { site.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD) }.exceptionOrNull()?.message)
    }

    @Test fun aNonAdminIsRefused() {
        site.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        compose.setContent { AdminScreen(SessionViewModel(), {}) }
        waitText("管理数据加载失败：需要管理员权限")
        // On a refused call, remove must return false and leave the reload counter at 0. Idling
        // the main looper runs posted work, so the latest toast can then be read.
        val reload = mutableIntStateOf(0)
        assertFalse(runBlocking { remove(reload, context, "/api/admin/resources/1") })
        assertEquals(0, reload.intValue)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("操作失败：需要管理员权限", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Uses one button with one reload counter twice. With editing set to row 1, the save must
     * update in place: same row count, fields replaced, is_pinned 0, and shown cleared. With
     * editing null, it must add one row.
     */
    @Test fun savingWithAnIdEditsThatAnnouncementAndWithoutOneAddsOne() {
        val before = rows("/api/admin/announcements")
        val title = mutableStateOf("维护延期")
        val editing = mutableStateOf<JSONObject?>(before.first { it.getLong("id") == 1L })
        val reload = mutableIntStateOf(0)
        val shown = mutableStateOf(true)
        compose.setContent {
            AnnouncementSaveButton(rememberCoroutineScope(), LocalContext.current, title, mutableStateOf("改到周日"), editing,
                mutableStateOf(true), mutableStateOf(false), reload, shown)
        }
        click("保存")
        // The reload counter reaching 1, then 2, marks the end of each save.
        compose.waitUntil(8_000) { reload.intValue == 1 }
        val edited = rows("/api/admin/announcements")
        assertEquals(before.size, edited.size)
        edited.first { it.getLong("id") == 1L }.let { assertEquals(listOf("维护延期", "改到周日", 0), listOf(it.get("title"), it.get("content"), it.get("is_pinned"))) }
        assertFalse(shown.value)
        editing.value = null
        click("保存")
        compose.waitUntil(8_000) { reload.intValue == 2 }
        assertEquals(before.size + 1, rows("/api/admin/announcements").size)
    }

    /**
     * Rejects the only pending request. The player's login must then still succeed, and the
     * player's own deletion status must read "rejected".
     */
    @Test fun aRejectedDeletionKeepsTheAccountAndShowsAsRejected() {
        requestDeletion()
        val id = rows("/api/admin/deletion-requests").single().getLong("id")
        runBlocking { decideDeletionRequest(id, false, mutableIntStateOf(0), context) }
        site.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        assertEquals("rejected", runBlocking { Parsers.deletion(Api.get("/api/me/deletion")) }.status)
    }
}
