/*
 * Deletes a stored session once the confirm dialog is closed. If the session holds server
 * credentials, the server copy is removed first and the local copy only on success; otherwise it
 * is removed locally at once.
 */
package cry.app.tracks

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun deletePreviousSession(
    session: Session,
    context: Context,
    showConfirmDeleteFromServerDialogState: MutableState<Boolean>,
    isDeletingState: MutableState<Boolean>,
    sessionListState: MutableState<List<Session>>,
    selectedSessionState: MutableState<Session?>,
    showDeleteErrorDialogState: MutableState<String?>
) {
    showConfirmDeleteFromServerDialogState.value = false
    // The server, session id and secret must all be non-blank; any missing one sends the session
    // down the local-only path.
    val hasServerCreds = !session.trackingServer.isNullOrBlank() &&
                         !session.sessionId.isNullOrBlank() &&
                         !session.secretId.isNullOrBlank()
    if (hasServerCreds) {
        isDeletingState.value = true
        val (success, errorMsg) = deleteTrackingSession(
			session.trackingServer,
			session.sessionId,
			session.secretId
		)
        isDeletingState.value = false
        if (success) {
            SessionManager.deleteSession(context, session.id)
            sessionListState.value = SessionManager.getAllSessions(context)
            selectedSessionState.value = null
        } else {
            // On failure the local session and the selection are kept, so the user can retry.
            showDeleteErrorDialogState.value = errorMsg
        }
    } else {
        SessionManager.deleteSession(context, session.id)
        sessionListState.value = SessionManager.getAllSessions(context)
        selectedSessionState.value = null
    }
}
