/*
 * Runs the same sync-then-finish sequence against the server as the export path, but on success
 * calls the caller's stopLocallyAndSave instead of exporting. A failed sync or finish shows the
 * matching error dialog and skips the callback.
 */
package cry.app.tracks

import androidx.compose.runtime.MutableState

suspend fun finishAndStopLocally(
    server: String,
    sessionId: String,
    secretId: String,
    stopLocallyAndSave: () -> Unit,
    showSyncingDialog: MutableState<Boolean>,
    showFinishErrorDialog: MutableState<Boolean>,
    showSyncErrorDialog: MutableState<Boolean>
) {
    showSyncingDialog.value = true
    val syncSuccess = TrackingService.performSync(server, sessionId, secretId)
    showSyncingDialog.value = false

    if (syncSuccess) {
        val finishSuccess = finishTrackingSession(server, sessionId, secretId).first
        if (finishSuccess) {
            stopLocallyAndSave()
        } else {
            showFinishErrorDialog.value = true
        }
    } else {
        showSyncErrorDialog.value = true
    }
}
