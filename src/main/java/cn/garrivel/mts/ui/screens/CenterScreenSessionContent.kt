/*
 * Draws an account header card: an avatar initial, a name and email, an optional badge, three stat
 * cells and a logout button. Values come from two sources. The nullable AccountInfo is preferred,
 * and the session model (or a placeholder) is used when it is null. The class implements a
 * composable function type, so an instance can be passed anywhere a @Composable () -> Unit is
 * expected. StatCell lays out each of the three figures.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.garrivel.mts.data.AccountInfo
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.SessionViewModel

/**
 * The card reads info only through null-safe calls, so a null info still renders, with model
 * values or placeholders.
 */
class CenterScreenSessionContent(
    private val model: SessionViewModel,
    private val info: AccountInfo?,
) : @Composable () -> Unit {

	@Composable
	override fun invoke() {
		Column(
			modifier = Modifier.padding(18.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			Row(
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.Start,
			) {
				Box(
					modifier = Modifier
						.size(52.dp)
						.background(Color.White.copy(alpha = 0.18f), CircleShape),
					contentAlignment = Alignment.Center,
				) {
					// Uses model.username unless it is blank, otherwise model.email, then the
					// uppercased first character: "alice" gives "A". If both are empty, take(1)
					// yields "" and the circle shows nothing.
					Text(
						(model.username.takeIf(
							String::isNotBlank,
						) ?: model.email)
							.take(1).uppercase(),
						color = Color.White,
						fontSize = 20.sp,
						fontWeight = FontWeight.Bold,
					)
				}
				Spacer(Modifier.width(14.dp))
				// weight(1f) gives this column the leftover width, so long text is ellipsized
				// rather than pushing the badge out of the row.
				Column(modifier = Modifier.weight(1f)) {
					// The info username is used only when it is non-null and not blank. Otherwise
					// model.username is shown, even if it is blank itself.
					Text(
						info?.username?.takeIf(
							String::isNotBlank,
						) ?: model.username,
						color = Color.White,
						fontSize = 16.sp,
						fontWeight = FontWeight.SemiBold,
						overflow = TextOverflow.Ellipsis,
						maxLines = 1,
					)
					Spacer(Modifier.height(3.dp))
					// Unlike the name, a blank info email is not filtered; only null falls back to
					// model.email.
					Text(
						info?.email ?: model.email,
						color = Color.White.copy(
							alpha = 0.75f,
						),
						fontSize = 12.sp,
						overflow = TextOverflow.Ellipsis,
						maxLines = 1,
					)
				}
				// The badge depends only on model.isAdmin, never on info.
				if (model.isAdmin) {
					Box(
						modifier = Modifier
							.background(
								Color(0xFF5AC8FA),
								RoundedCornerShape(6.dp),
							)
							.padding(horizontal = 8.dp, vertical = 3.dp),
						contentAlignment = Alignment.TopStart,
					) {
						Text(
							"管理员",
							color = Color(0xFF04213D),
							fontSize = 11.sp,
							fontWeight = FontWeight.SemiBold,
						)
					}
				}
			}
			Spacer(Modifier.height(14.dp))
			Row(
				verticalAlignment = Alignment.Top,
				horizontalArrangement = Arrangement.Start,
			) {
                // The three cells share weight 1f each, so each takes a third of the row. A null
                // info shows "0".
                StatCell("下载次数", (info?.downloads ?: 0).toString(), Modifier.weight(1f))
                StatCell("已签协议", (info?.consents ?: 0).toString(), Modifier.weight(1f))
                // A null or non-positive createdAt shows "-". The !! runs only after the check
                // succeeded, so info is non-null there.
                StatCell("注册时间", if ((info?.createdAt ?: 0L) > 0L)
                    Parsers.timeAgo(info!!.createdAt) else "-", Modifier.weight(1f))
            }
			Spacer(Modifier.height(10.dp))
			// fillMaxWidth plus End arrangement places the button at the right edge.
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.End,
				verticalAlignment = Alignment.Top,
			) {
                OutlinedButton(
					onClick = { model.logout() },
					shape = RoundedCornerShape(10.dp),
					border = BorderStroke(1.dp, Color.White.copy(0.45f)),
					contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
				) { Text("退出登录") }
			}
		}
	}
}

/**
 * One count in the header row: the value above its smaller label, both white on the dark header.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier carries the row weight, so the width is set by the caller.
    Column(modifier = modifier) {
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
    }
}
