/*
 * Drives FormsScreen and FormScreen against the fresh site that the TestSite rule starts. It logs
 * in with TestSite.login and then reads what the site stored through Api.get on /api/forms/1. The
 * site has to exist, and Api.baseUrl has to point at it, before any screen composes. fill depends
 * on the order in which the form's text fields appear.
 */
package cn.garrivel.mts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.ui.SessionViewModel
import cn.garrivel.mts.ui.screens.FormScreen
import cn.garrivel.mts.ui.screens.FormsScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J22 forms list, J23 filling a form, and the form's required check and answer shapes. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class FormsTest {
    /**
     * Order 0 makes this rule start the site and set Api.baseUrl before the compose rule builds
     * anything.
     */
    @get:Rule(order = 0) val web = TestSite()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Waits up to 8 seconds for a node whose text equals the argument; waitUntil throws if the
     * time runs out.
     */
    private fun waitText(text: String) = compose.waitUntil(8_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * my_answers is missing from the reply until this user has submitted form 1, so this returns
     * null before any accepted submit.
     */
    private fun myAnswers() = JSONObject(runBlocking { Api.get("/api/forms/1") }).optJSONObject("my_answers")

    /** Types into the text, textarea and number fields (in that order) and picks the choices. */
    private fun fill(name: String, ticks: List<String>) {
        // Indexes 0 to 2 assume the text fields come in the order name, textarea, number; if the
        // form reorders them, each answer lands in the wrong field.
        val inputs = compose.onAllNodes(hasSetTextAction())
        inputs[0].performTextInput(name); inputs[1].performTextInput("喜欢建筑"); inputs[2].performTextInput("18")
        compose.onNodeWithText("晚上").performClick()
        // Each tap toggles a checkbox, so a label given twice ends up unticked.
        ticks.forEach { compose.onNodeWithText(it).performClick() }
    }

    @Test fun j22FormsListNeedsLoginAndOpensAForm() {
        val vm = SessionViewModel()
        var login = 0
        var opened = -1L
        compose.setContent { FormsScreen(vm, { login++ }, { opened = it }) }
        compose.onNodeWithText("去登录").performClick()
        assertEquals(1, login)
        // Logging in on the site does not change the screen by itself; vm.refresh() makes the
        // session reread the login, and the list then loads.
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD); vm.refresh()
        waitText("入服申请")
        compose.onNodeWithText("入服申请").performClick()
        assertEquals(1L, opened)
    }

    @Test fun j23FieldsByTypeAreSubmittedAndComeBackWhenReopened() {
        web.login(TestSite.PLAYER, TestSite.PLAYER_PASSWORD)
        // Setting shown to false and back to true removes FormScreen and adds it again, so the
        // reopened screen fetches the saved answers anew.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) FormScreen(formId = 1, onBack = {}) }
        waitText("喜欢的玩法")
        fill("Steve", listOf("建筑", "红石"))
        compose.onNodeWithText("提交").performClick()
        waitText("提交成功")
        // Choices of a checkbox go as an array, every other answer as its text.
        val a = myAnswers()!!
        // The site keys answers by field id as a string; fields 11 to 14 are the three text fields
        // and the single choice.
        assertEquals(listOf("Steve", "喜欢建筑", "18", "晚上"), listOf("11", "12", "13", "14").map { a.get(it) })
        // The array's order is not checked: the ticked labels are compared as a set.
        assertEquals(setOf("建筑", "红石"), (a.get("15") as JSONArray).let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() })
        // waitForIdle between the two writes lets the composition actually drop the screen before
        // it returns.
        shown = false; compose.waitForIdle(); shown = true
        waitText("Steve")
        compose.onNode(hasText("红石") and isSelected()).assertExists()
        compose.onNode(hasText("生存") and isSelected()).assertDoesNotExist()
    }

    @Test fun aMissingRequiredFieldStopsTheSubmit() {
        // The admin has no saved answers for form 1, so a null at the end shows that both refused
        // submits stored nothing.
        web.login(TestSite.ADMIN, TestSite.ADMIN_PASSWORD)
        compose.setContent { FormScreen(formId = 1, onBack = {}) }
        waitText("喜欢的玩法")
        compose.onNodeWithText("提交").performClick()
        waitText("请填写「游戏名」")
        // A checkbox ticked and unticked again counts as empty.
        fill("Alex", listOf("建筑", "建筑"))
        compose.onNodeWithText("提交").performClick()
        waitText("请填写「喜欢的玩法」")
        assertTrue(myAnswers() == null)
    }
}
