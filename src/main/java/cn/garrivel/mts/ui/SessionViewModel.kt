package cn.garrivel.mts.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.Parsers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * What the app knows of the signed-in account; the default value is the logged-out state.
 */
data class SessionUiState(
    val loggedIn: Boolean = false,
    val username: String = "",
    val email: String = "",
    val role: String = "",
) {
    companion object {
        // 本次登录内置顶公告是否已关闭（首页以它为初值）
        var pinnedDismissed = false
    }
}

/**
 * 全局会话：AppRoot 建一个实例给所有页面。state 是 Compose 状态，读到它的界面会随登录变化重组。
 */
class SessionViewModel : ViewModel() {
    var state by mutableStateOf(SessionUiState())
        private set

    val loggedIn get() = state.loggedIn
    val username get() = state.username
    val email get() = state.email
    val isAdmin get() = state.role == "admin" || state.role == "super_admin"
    /** Null while logged out; blank when the account has no username yet. */
    val displayName: String? get() = state.username.takeIf { state.loggedIn }
    // 邮箱前缀当昵称，首页在用户名为空时显示它
    val playerNickname: String? get() = state.email.substringBefore('@').takeIf { state.loggedIn }

    private var refreshJob: Job? = null

    init { refresh() }

    /** Reads /api/me again; any failure (401 included) leaves the session logged out. */
    fun refresh() {
        refreshJob = viewModelScope.launch {
            state = runCatching { Parsers.account(Api.get("/api/me")) }
                .map { SessionUiState(true, it.username, it.email, it.role) }
                .getOrDefault(SessionUiState())
        }
    }

    fun logout() {
        // A refresh still in flight would bring the account back after the logout.
        refreshJob?.cancel()
        state = SessionUiState()
        viewModelScope.launch { runCatching { Api.post("/api/auth/logout") } }
    }
}
