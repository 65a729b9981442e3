/*
 * A no-argument callback that selects its bound session and then opens the options dialog, so the
 * dialog sees that session.
 */
package cry.app.tracks

import androidx.compose.runtime.MutableState

class SessionOptionsOpener(
    private val session: Session,
    private val selectedSessionState: MutableState<Session?>,
    private val showOptionsDialogState: MutableState<Boolean>
) : () -> Unit {    
    override fun invoke() {
        selectedSessionState.value = session
        showOptionsDialogState.value = true
    }
}
