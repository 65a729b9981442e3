/*
 * Puts the given log text on the clipboard as one plain-text clip.
 */
package cry.app.tracks

import android.content.ClipData
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry

suspend fun copyLogsToClipboard(clipboard: Clipboard, allLogs: String) {
    val clipData = ClipData.newPlainText("Logs", allLogs)
    // setClipEntry takes a ClipEntry, so the platform ClipData is wrapped first.
    val clipEntry = clipData.toClipEntry()
    clipboard.setClipEntry(clipEntry)
}
