/*
 * One character of a click captcha, with its x and y position.
 */
package cn.garrivel.mts.ui.screens

data class ClickChar(val ch: String, val x: Float, val y: Float)
