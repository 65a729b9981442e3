/*
 * Finishes a session on its tracking server. Only on success is it marked finished locally, the
 * list reloaded and the selection cleared; otherwise the error message is shown.
 */
package cry.app.tracks

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun finishPreviousSession(
    session: Session,
    context: Context,
    isFinishingState: MutableState<Boolean>,
    sessionListState: MutableState<List<Session>>,
    selectedSessionState: MutableState<Session?>,
    showFinishErrorDialogState: MutableState<String?>
) {
    isFinishingState.value = true
    // The !! operators throw on any null credential, so only sessions holding all three may be
    // passed here.
    val (success, errorMsg) = finishTrackingSession(
        session.trackingServer!!,
        session.sessionId!!,
        session.secretId!!
    )
    isFinishingState.value = false
    if (success) {
        SessionManager.markSessionFinished(context, session.id)
        sessionListState.value = SessionManager.getAllSessions(context)
        selectedSessionState.value = null
    } else {
        showFinishErrorDialogState.value = errorMsg
    }
}
