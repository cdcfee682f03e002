/*
 * Wraps one existing request and the form's state holders in a no-argument callback that hands
 * them to openForm with that request, whereas the new-request button passes null instead.
 */
package cn.garrivel.mts.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.garrivel.mts.data.PointRequest

internal class EditPointRequest(
    private val item: PointRequest,
    private val editing: MutableState<PointRequest?>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val uris: MutableState<List<Uri>>,
    private val formError: MutableState<String?>,
    private val formVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openForm(editing, amount, note, uris, formError, formVisible, item)
    }
}
