/*
 * Refreshes the session, then fetches and parses the current account from /api/me, raising the
 * refreshing flag before all the work and lowering it afterwards.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.AccountInfo
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.SessionViewModel

suspend fun loadAccount(
    session: SessionViewModel,
    refreshing: MutableState<Boolean>,
    account: MutableState<AccountInfo?>,
) {
    // The flag is raised first so the session refresh also counts as loading.
    refreshing.value = true
    session.refresh()
    // Any failure while fetching or parsing leaves the account empty.
    account.value = runCatching { Parsers.account(Api.get("/api/me")) }.getOrNull()
    refreshing.value = false
}
