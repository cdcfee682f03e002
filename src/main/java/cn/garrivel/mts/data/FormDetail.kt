/*
 * Bundles a form's summary, its list of fields, and a JSON object of answers that may be null.
 */
package cn.garrivel.mts.data

import org.json.JSONObject

data class FormDetail(
    val form: FormSummary,
    val fields: List<FormField>,
    val myAnswers: JSONObject?,
)
