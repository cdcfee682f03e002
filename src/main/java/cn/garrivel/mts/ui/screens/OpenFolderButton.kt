/*
 * Shows a text button labelled "位置" that opens the download folder through DownloadCenter.
 */
package cn.garrivel.mts.ui.screens

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.garrivel.mts.data.DownloadCenter

@Composable
internal fun OpenFolderButton(context: Context) {
    // The click lambda is remembered per context, so recompositions reuse one instance until the
    // context changes.
    val openFolder = remember(context) { { DownloadCenter.openFolder(context) } }
    TextButton(onClick = openFolder) { Text("位置") }
}
