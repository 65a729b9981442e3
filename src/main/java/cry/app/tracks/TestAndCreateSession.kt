package cry.app.tracks

import androidx.compose.runtime.MutableState

/**
 * Pings the tracking server, then creates a session on it.
 * On failure the pending params and the error type ("ping" or "create") are stored.
 */
suspend fun MainActivity.testAndCreateSession(
    trimmedServer: String,
    params: SessionParams,
    proceedWithTracking: (SessionParams) -> Unit,
    showTestingDialog: MutableState<Boolean>,
    pendingSessionParams: MutableState<SessionParams?>,
    trackingServerErrorType: MutableState<String?>
) {
    val pingSuccess = testTrackingServer(trimmedServer)
    // A failed ping skips the create call; params are stored with error type "ping".
    if (!pingSuccess) {
        showTestingDialog.value = false
        pendingSessionParams.value = params
        trackingServerErrorType.value = "ping"
        return
    }

    val sessionData = createTrackingSession(trimmedServer, params)
    // The testing dialog closes whatever the create call returns.
    showTestingDialog.value = false

    if (sessionData != null) {
        // Both ids are set on TrackingService before proceedWithTracking runs.
        TrackingService.sessionId = sessionData.first
        TrackingService.secretId = sessionData.second
        proceedWithTracking(params)
    } else {
        pendingSessionParams.value = params
        trackingServerErrorType.value = "create"
    }
}
