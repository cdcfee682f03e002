/*
 * Exercises the shop and point-request screens, and also calls the same rules straight on the site
 * through Api and Parsers. TestSite logs the player in before each test, and the asserts show the
 * player starting at 120 points. The item costs are 5 for item 1, 30 for item 2 and 100 for item
 * 3. asAdmin replaces the one login with the admin's, and site.login(PLAYER, …) switches back.
 * post turns a refusal into the site's message and an accepted call into null.
 */
package cn.garrivel.mts

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.PointRequestScreen
import cn.garrivel.mts.ui.screens.ShopScreen
import cn.garrivel.mts.ui.screens.submitPointRequest
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J5 shop tab, J6 point requests, and the points rules they rest on. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ShopTest {
    /**
     * Given an email and password, the rule logs that user in right after starting the site, so
     * every test begins as the player.
     */
    @get:Rule(order = 0) val site = TestSite(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitText(text: String) = compose.waitUntil(8_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * With inDialog set, only a clickable node inside a dialog matches, which separates a confirm
     * button from the same label on the screen behind it. Otherwise the extra matcher accepts
     * every node.
     */
    private fun button(text: String, inDialog: Boolean = false) =
        compose.onNode(hasText(text) and hasClickAction() and if (inDialog) hasAnyAncestor(isDialog()) else SemanticsMatcher("any") { true })
    /**
     * Reads the logged-in user's balance and check-in state straight from the site.
     */
    private fun shop() = runBlocking { Parsers.shopData(Api.get("/api/shop")) }
    /** The site's error message, or null when it took the call. */
    private fun post(path: String, body: Any = "{}") = runCatching { runBlocking { Api.post(path, body.toString()) } }.exceptionOrNull()?.message
    /**
     * Each redeem must be accepted, or the test fails at once with the refusal.
     */
    private fun redeem(vararg ids: Int) = ids.forEach { assertNull(post("/api/shop/redeem", """{"item_id":$it}""")) }
    private fun asAdmin() = site.login(TestSite.ADMIN, TestSite.ADMIN_PASSWORD)

    @Test fun j5CheckInRedeemAndTheAdminApprovesThePendingRedemption() {
        val vm = SessionViewModel()
        compose.setContent { ShopScreen(vm, {}) }
        waitText("每日签到 +10 积分")
        button("签到").performClick()
        waitText("今日已签到")
        // The 120 starting points plus the daily 10 make 130.
        compose.onNodeWithText("130").assertExists()
        // The second clickable 兑换 is 会员 7 天, which costs 30.
        compose.onAllNodes(hasText("兑换") and hasClickAction())[1].performClick()   // 会员 7 天, 30
        button("确认兑换", inDialog = true).performClick()
        // 130 − 30 = 100.
        waitText("100")
        // After the login switches to the admin, vm.refresh makes the screen show the admin's list
        // of pending redemptions.
        asAdmin(); vm.refresh()
        waitText("共 1 条待审核 · 每 10 秒自动刷新")
        button("通过").performClick()
        // The first 通过 only opens the confirm dialog; the one inside the dialog sends the
        // approval.
        waitText("通过后该物品会被标记为已使用。")
        button("通过", inDialog = true).performClick()
        waitText("暂无待审核的兑换申请")
        // Approving moves the redemption to approved; the site marks its inventory item used.
        assertEquals("approved", runBlocking { Parsers.redemptions(Api.get("/api/admin/shop")) }.single().status)
    }

    @Test fun notEnoughPointsDisablesTheItemAndTheSiteRefusesIt() {
        redeem(3)   // 120 - 100
        // Item 2 costs 30 and only 20 points are left, so the site refuses it and the balance
        // stays at 20.
        assertEquals("积分不足", post("/api/shop/redeem", """{"item_id":2}"""))
        assertEquals(20, shop().balance)
        compose.setContent { ShopScreen(SessionViewModel(), {}) }
        waitText("积分不足")
        // Items 2 (30) and 3 (100) both cost more than 20, so two buttons read 积分不足, and the first
        // of them is disabled.
        compose.onAllNodes(hasText("积分不足") and hasClickAction()).assertCountEquals(2).onFirst().assertIsNotEnabled()
    }

    @Test fun aSecondCheckInOnTheSameDayIsRefused() {
        // The first check-in is accepted: 120 + 10 = 130, and a second one on the same day is
        // refused without adding points.
        assertNull(post("/api/points/checkin"))
        assertEquals("今天已经签到过了", post("/api/points/checkin"))
        assertEquals(130, shop().balance)
        assertTrue(shop().checkedInToday)
    }

    @Test fun recyclingRefundsUpToFivePointsInFullAndElseLessAFee() {
        redeem(1, 2)   // 120 - 5 - 30
        // The inventory lists only unused or verifying items, here one per redemption, each
        // carrying the id that recycle needs.
        runBlocking { Parsers.inventory(Api.get("/api/shop/inventory")) }.forEach {
            assertNull(post("/api/shop/recycle", """{"redemption_id":${it.redemptionId}}"""))
        }
        // After 120 − 5 − 30 = 85, item 1 costs 5 and is refunded in full (+5), while item 2 costs
        // 30 and is refunded less the 5-point fee (+25).
        assertEquals(85 + 5 + 25, shop().balance)
    }

    @Test fun approvingKeepsThePointsAndRejectingRefundsThem() {
        redeem(1, 2)   // 120 - 5 - 30
        asAdmin()
        // The keys are the item names: 会员 7 天 costs 30 and 会员 1 天 costs 5.
        val pending = runBlocking { Parsers.redemptions(Api.get("/api/admin/shop")) }.associateBy { it.itemName }
        assertNull(post("/api/admin/shop/${pending.getValue("会员 7 天").id}/approve"))
        assertNull(post("/api/admin/shop/${pending.getValue("会员 1 天").id}/reject"))
        // shop() reads the logged-in user, so the player must log in again before the balance is
        // checked.
        site.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        // The approved 30 stays spent and the rejected 5 comes back: 85 + 5 = 90.
        assertEquals(90, shop().balance)
        val mine = runBlocking { Parsers.redemptions(Api.get("/api/shop/records")) }.associate { it.itemName to it.status }
        assertEquals(mapOf("会员 7 天" to "approved", "会员 1 天" to "rejected"), mine)
    }

    @Test fun aPointRequestTakesAmountsUpTo100000AndAtMostSixImages() {
        // Calls the screen's submit logic directly with fresh states and reads the error state
        // right after the call. The asserted messages must therefore be set before anything runs
        // in MainScope.
        fun submit(amount: String, images: Int): String? {
            val error = mutableStateOf<String?>(null)
            submitPointRequest(MainScope(), mutableStateOf(amount), error, mutableStateOf(null),
                mutableStateOf(List(images) { Uri.parse("${Api.baseUrl}/uploads/points/1.png") }), mutableStateOf(false), context,
                mutableStateOf(""), mutableStateOf(true), mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf(false))
            return error.value
        }
        // 100001 is one above the top of the range.
        assertEquals("加分数值需在 0-100000 之间", submit("100001", 0))
        // 100000 is within the range, so the seven images are what trip the limit.
        assertEquals("凭证图片最多 6 张", submit("100000", 7))
        // The site holds the same limits.
        fun request(amount: Int, images: Int) = JSONObject().put("amount", amount).put("images", JSONArray(List(images) { "iVBORw0KGgo=" }))
        assertEquals("加分数值需在 0-100000 之间", post("/api/points/requests", request(100001, 0)))
        // The site words the image limit differently from the app.
        assertEquals("最多上传 6 张图片", post("/api/points/requests", request(1, 7)))
        // Both limits are inclusive: 100000 points with 6 images is accepted.
        assertNull(post("/api/points/requests", request(100000, 6)))
    }

    @Test fun j6RequestWithTwoImagesIsListedEditedAndDeleted() {
        // The two files differ in their last byte, so they are two distinct images. The site names
        // an upload .png when its second byte is 'P'.
        val picked = (1..2).map { i -> Uri.fromFile(File.createTempFile("proof$i", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), i.toByte())) }) }
        // Answers every launch at once with the two picked files, so 添加图片 returns them without any
        // gallery.
        val gallery = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked)
                }
            }
        }
        // Providing the owner through the composition local makes the screen's launcher register
        // with the fake registry.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides gallery) { PointRequestScreen(SessionViewModel(), {}) } }
        waitText("还没有积分申请")
        button("新建积分申请").performClick()
        // Field 0 is the amount and field 1 the note.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("30")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("活动截图")
        button("添加图片").performClick()
        waitText("凭证图片（2/6）")
        button("提交申请").performClick()
        waitText("申请 30 积分")
        compose.onNodeWithText("待审核").assertExists()
        val first = runBlocking { Parsers.pointRequests(Api.get("/api/points/requests")) }.single()
        assertEquals(2, first.images.size)
        // Edit and resubmit: the two uploaded images are kept.
        button("修改").performClick()
        waitText("凭证图片（2/6）")
        // Replacing the text, rather than typing into it, turns 30 into 40 instead of 3040.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("40")
        button("重新提交").performClick()
        waitText("申请 40 积分")
        // On resubmit the app sends back the addresses the site gave, and the site keeps them
        // instead of storing new uploads, so the image paths are unchanged.
        assertEquals(first.images, runBlocking { Parsers.pointRequests(Api.get("/api/points/requests")) }.single().images)
        button("删除").performClick()
        // The first 删除 opens a confirm dialog, and the one inside the dialog deletes the request.
        button("删除", inDialog = true).performClick()
        waitText("还没有积分申请")
    }
}
