package cn.garrivel.mts.ui.screens

/** A click-the-characters captcha challenge. */
data class ClickChallenge(
    val token: String,
    val prompt: String,
    val chars: List<ClickChar>,
    val bg: String,
)
