/*
 * Ends a tracking session in a fixed order: it syncs pending data to the server, finishes the
 * session there, marks it finished locally, stops the tracking service, and then asks the user
 * where to save a GPX file. The syncing dialog is shown only while the sync runs. A failed sync or
 * finish shows its own error dialog and stops the sequence before anything local changes.
 */
package cry.app.tracks

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

suspend fun finishAndExportSession(
    server: String,
    sessionId: String,
    secretId: String,
    context: Context,
    createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showSyncingDialog: MutableState<Boolean>,
    showFinishErrorDialog: MutableState<Boolean>,
    showSyncErrorDialog: MutableState<Boolean>
) {
    showSyncingDialog.value = true
    val syncSuccess = TrackingService.performSync(server, sessionId, secretId)
    showSyncingDialog.value = false

    if (syncSuccess) {
        // Only the success flag of the returned pair is used here.
        val finishSuccess = finishTrackingSession(server, sessionId, secretId).first
        if (finishSuccess) {
            // Mark this session as finished
            SessionManager.markCurrentSessionFinished(context)

            // Stop the service
            val stopIntent = Intent(context, TrackingService::class.java).apply {
                action = TrackingService.ACTION_STOP
            }
            context.startService(stopIntent)

            // Format filename: "track yyyy-MM-dd HH-mm-ss.gpx"
            val startDateTime = TrackingService.startDateTimeFormatted
            // The start time is parsed with the colon pattern and reformatted with hyphens, so
            // 14:03:09 becomes 14-03-09 in the name. A string that does not match the pattern
            // makes parse throw, and nothing here catches it.
            val finalFileName = if (startDateTime != null) {
                val dt = LocalDateTime.parse(
                    startDateTime,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                )
                val formatted = dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"))
                "track $formatted.gpx"
            } else {
                // Fallback to current time if start time not available
                val now = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")
                )
                "track $now.gpx"
            }
            // Opens the document-creation picker with this name as the suggested file name.
            createDocumentLauncher.launch(finalFileName)
        } else {
            showFinishErrorDialog.value = true
        }
    } else {
        showSyncErrorDialog.value = true
    }
}
