package cn.garrivel.mts

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=StartApp`): starts the stand-in site, points the app's
 * server address at it, runs MainActivity past the splash, saves target/mts-home.png and prints the
 * texts on the screen. Not one of the tests (surefire runs *Test classes only).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule(order = 0) val site = TestSite()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("stand-in site: ${site.site.baseUrl}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The home tab is ready once the site's announcements, pinned banner and status are on it.
        listOf("积分商城上线", "置顶", "服务器状态").forEach { compose.awaitText(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target").mkdirs()
            File("target/mts-home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("saved target/mts-home.png; texts on the screen:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
    }
}
