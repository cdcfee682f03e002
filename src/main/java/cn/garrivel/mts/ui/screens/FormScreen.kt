/*
 * Loads a form by id, shows one input per field, checks required answers and posts them back as
 * JSON, then switches to a thank-you view on success. FormScreen keeps single-value answers in one
 * state map and multi-choice sets in another. Both maps are seeded from the server's saved
 * answers, written by FieldInput as the user edits, and read back when Submit builds the payload.
 * Loading, load error, missing form and submitted state are checked in that order before the field
 * list is drawn. Checkbox answers go out as JSON arrays of option strings, and every other type
 * goes out as a string.
 */
package cn.garrivel.mts.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.garrivel.mts.data.Api
import cn.garrivel.mts.data.FormDetail
import cn.garrivel.mts.data.FormField
import cn.garrivel.mts.data.Parsers
import cn.garrivel.mts.ui.EmptyBox
import cn.garrivel.mts.ui.LoadingBox
import cn.garrivel.mts.ui.ScreenHeader

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** 表单填答：渲染字段 → 提交 → 提交成功态 */
@Composable
fun FormScreen(formId: Long, onBack: () -> Unit) {
    // This scope is tied to the composition, so the submit coroutine launched from it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<FormDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // When submitted is true the whole field list is replaced by the success view. While
    // submitting is true the button is disabled, which blocks a second post during an in-flight
    // request.
    var submitted by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var submitError by remember { mutableStateOf<String?>(null) }

    // 答案：fieldId -> 单值(文本/单选/数字) ；多选用 set
    val answers = remember { mutableStateMapOf<Long, String>() }
    // Entries are replaced with new sets rather than mutated in place, because the state map only
    // observes assignments to its keys.
    val multiAnswers = remember { mutableStateMapOf<Long, MutableSet<String>>() }

    // Keyed on formId, so a different id reruns the load and seeding.
    LaunchedEffect(formId) {
        loading = true; loadError = null
        // runCatching covers both the network call and parsing, so any exception becomes
        // loadError. A null result from the parser means the form does not exist.
        runCatching { Parsers.formDetail(Api.get("/api/forms/$formId")) }
            .onSuccess {
                if (it == null) loadError = "表单不存在" else {
                    detail = it
                    // 若已填过，预填（多选字段值为 JSONArray，取成 set）
                    it.fields.forEach { f ->
                        when (val v = it.myAnswers?.opt(f.id.toString())) {
                            // A missing key gives null from opt, and an explicit JSON null gives
                            // JSONObject.NULL; both leave the field unanswered. For example,
                            // {"12":["A","B"],"13":5} yields multiAnswers[12]={A,B} and
                            // answers[13]="5".
                            null, JSONObject.NULL -> {}
                            is JSONArray -> multiAnswers[f.id] =
                                (0 until v.length()).map { i -> v.optString(i) }.toMutableSet()
                            else -> answers[f.id] = v.toString()
                        }
                    }
                }
            }
            .onFailure { loadError = "加载失败：" + it.message }
        // This runs after either branch, so the spinner clears on failure as well as on success.
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader(title = detail?.form?.title ?: "表单", onBack = onBack)

        // Each early return@Column skips the rest of the column while the header stays visible.
        // This ordering means an error is shown only once loading has finished.
        if (loading) { LoadingBox("表单加载中…"); return@Column }
        if (loadError != null) { EmptyBox(loadError!!); return@Column }
        // This is reached only if loading ended with neither an error nor a detail.
        val d = detail ?: run { EmptyBox("表单不存在"); return@Column }

        // The success view takes priority over the field list and has no way back to editing
        // except the header's back action.
        if (submitted) {
            Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("提交成功", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("感谢你的填写", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }

        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The description item is added only when the form has non-blank text.
            if (d.form.description.isNotBlank()) item {
                Text(d.form.description, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Items are built by index over fields, so the card order follows the server's field
            // order.
            items(d.fields.size) { i ->
                val f = d.fields[i]
                Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(f.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            if (f.required) Text("  *必填", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                        }
                        Spacer(Modifier.height(6.dp))
                        // FieldInput writes straight into the shared maps, so what the user types
                        // is exactly what validation and submit read.
                        FieldInput(f, answers, multiAnswers)
                    }
                }
            }
            item {
                if (submitError != null) Text(submitError!!, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(4.dp))
                // Only the first missing required field is reported. Checkbox fields need a
                // non-empty set, and every other type needs a non-blank string; an absent key
                // counts as empty. For example, a required radio field with nothing chosen has no
                // key in answers, so it fails.
                Button(
                    enabled = !submitting,
                    onClick = {
                        submitting = true; submitError = null
                        // 校验必填
                        val missing = d.fields.firstOrNull { f ->
                            f.required && when (f.type) {
                                "checkbox" -> (multiAnswers[f.id]?.isEmpty() ?: true)
                                else -> (answers[f.id]?.isBlank() ?: true)
                            }
                        }
                        if (missing != null) {
                            // submitting is reset here so the button re-enables after a validation
                            // failure.
                            submitError = "请填写「${missing.label}」"; submitting = false; return@Button
                        }
                        // 组装 answers JSON（多选用数组）
                        val ansJson = JSONObject()
                        d.fields.forEach { f ->
                            when (f.type) {
                                "checkbox" -> multiAnswers[f.id]?.let { m -> JSONArray().apply { m.forEach { put(it) } }.also { ansJson.put(f.id.toString(), it) } }
                                else -> answers[f.id]?.let { ansJson.put(f.id.toString(), it) }
                            }
                        }
                        scope.launch {
                            // The body is {"answers":{...}} keyed by field id as a string. Fields
                            // with no map entry are omitted, but a checkbox whose set exists and
                            // is empty is sent as [].
                            runCatching {
                                Api.post("/api/forms/${d.form.id}/submit", JSONObject().apply { put("answers", ansJson) })
                            }.onSuccess { submitted = true }
                             .onFailure { submitError = it.message ?: "提交失败" }
                            // This runs after success or failure. On success the submitted view
                            // replaces the button anyway.
                            submitting = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Text(if (submitting) "提交中…" else "提交", fontSize = 15.sp, fontWeight = FontWeight.Medium) }
            }
            // The trailing spacer keeps the button clear of the list's bottom edge.
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}

/**
 * Chooses a control by f.type, and any unrecognised type falls back to a single-line text field.
 * Edits go directly into the maps passed in by FormScreen.
 */
@Composable
private fun FieldInput(f: FormField, answers: MutableMap<Long, String>, multi: MutableMap<Long, MutableSet<String>>) {
    // The number type only sets a numeric keyboard. The text is stored as typed, without parsing
    // or range checks.
    when (f.type) {
        "textarea" -> OutlinedTextField(
            value = answers[f.id] ?: "", onValueChange = { answers[f.id] = it },
            modifier = Modifier.fillMaxWidth().height(110.dp), placeholder = { Text("请输入") },
            shape = RoundedCornerShape(10.dp)
        )
        "number" -> OutlinedTextField(
            value = answers[f.id] ?: "", onValueChange = { answers[f.id] = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("数字") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(10.dp)
        )
        "radio" -> Column {
            // Both the row and the radio button store the option string itself as the answer. Once
            // chosen, a selection can be changed but not cleared.
            f.options.forEach { opt ->
                val sel = answers[f.id] == opt
                Row(modifier = Modifier.fillMaxWidth().selectable(sel) { answers[f.id] = opt }.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = sel, onClick = { answers[f.id] = opt })
                    Text(opt, fontSize = 13.5.sp)
                }
            }
        }
        "checkbox" -> Column {
            // getOrPut inserts an empty set the first time a checkbox field is drawn, so a
            // displayed but untouched checkbox field still has an entry.
            val set = multi.getOrPut(f.id) { mutableSetOf() }
            f.options.forEach { opt ->
                val checked = set.contains(opt)
                // 以新 set 替换，使状态 map 感知变化并刷新勾选
                Row(modifier = Modifier.fillMaxWidth().selectable(checked) { multi[f.id] = (if (set.contains(opt)) set - opt else set + opt).toMutableSet() }
                    .padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Toggling builds a new set: with {A}, tapping B gives {A,B}, and tapping A
                    // then gives {B}. The row's selectable handler applies the same toggle.
                    Checkbox(checked = checked, onCheckedChange = { multi[f.id] = (if (set.contains(opt)) set - opt else set + opt).toMutableSet() })
                    Text(opt, fontSize = 13.5.sp)
                }
            }
        }
        else -> OutlinedTextField(
            value = answers[f.id] ?: "", onValueChange = { answers[f.id] = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("请输入") },
            shape = RoundedCornerShape(10.dp)
        )
    }
}
