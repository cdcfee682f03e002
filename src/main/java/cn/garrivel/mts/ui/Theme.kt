/*
 * Holds the app's fixed colours and builds Material 3 light and dark colour schemes from them;
 * MtsTheme picks one scheme from the system dark-mode setting and wraps the given composable
 * content in MaterialTheme. The light scheme reuses the named constants, while the dark scheme
 * uses its own literal colours, so changing a named constant alters light mode but not dark mode.
 */
package cn.garrivel.mts.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Navy is the light scheme's primary and onPrimaryContainer colour; Accent is its secondary and
 * AccentSoft its primary container.
 */
val Navy = Color(0xFF0E2A47)
val NavyDeep = Color(0xFF0A1F36)
val Accent = Color(0xFF2E7BF6)
val AccentSoft = Color(0xFFE8F1FE)

val PageBg = Color(0xFFF1F4F9)        // 页面背景
val CardBg = Color(0xFFFFFFFF)        // 卡片背景
val TextMain = Color(0xFF1B2733)      // 主文字
val TextSub = Color(0xFF6B7B8C)       // 次要文字
val Divider = Color(0xFFE4EAF1)       // 分割线

// ─── status palette ───────────────────────────────────────────────────────
val Success = Color(0xFF2FA36B)
/**
 * Danger doubles as the light scheme's error colour, while Success and Warning belong to neither
 * scheme.
 */
val Warning = Color(0xFFF0A020)
val Danger = Color(0xFFE04B4B)

/** 中性灰阶（下载页等用）。 */
object Neutral {
    val Slate50 = Color(0xFFF8FAFC)
    val Slate500 = Color(0xFF64748B)
    val Slate900 = Color(0xFF0F172A)
}

private val LightColors = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    primaryContainer = AccentSoft,
    onPrimaryContainer = Navy,
    secondary = Accent,
    onSecondary = Color.White,
    background = PageBg,
    onBackground = TextMain,
    surface = CardBg,
    onSurface = TextMain,
    surfaceVariant = Color(0xFFF6F8FC),
    onSurfaceVariant = TextSub,
    outline = Divider,
    error = Danger,
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CC6FF),
    onPrimary = Color(0xFF04213D),
    primaryContainer = Color(0xFF16324F),
    onPrimaryContainer = Color(0xFFD6E6FF),
    secondary = Color(0xFF9CC6FF),
    onSecondary = Color(0xFF04213D),
    background = Color(0xFF0E1319),
    onBackground = Color(0xFFE6EDF5),
    surface = Color(0xFF161C24),
    onSurface = Color(0xFFE6EDF5),
    surfaceVariant = Color(0xFF1D2530),
    onSurfaceVariant = Color(0xFFA9B7C6),
    outline = Color(0xFF33404F),
    error = Color(0xFFFF8A80),
)

@Composable
fun MtsTheme(content: @Composable () -> Unit) {
    // The setting is read on every composition, so the scheme follows the system, and no parameter
    // can override it.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
