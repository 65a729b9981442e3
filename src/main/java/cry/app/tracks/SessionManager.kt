/*
 * Keeps a list of tracking sessions as one JSON array string in private shared preferences, along
 * with the id of the session that is running now. Every change loads the whole list through
 * getAllSessions, edits it in memory and writes it all back through saveSessions. startNewSession
 * puts the new session first and records its id. markCurrentSessionFinished later reads that id,
 * flags the matching session as finished and clears the id.
 */
package cry.app.tracks

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray

object SessionManager {
    private const val PREFS_NAME = "session_prefs"
    private const val KEY_SESSIONS = "sessions"
    private const val KEY_CURRENT_SESSION_ID = "current_session_id"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getAllSessions(context: Context): List<Session> {
        return try {
            val prefs = getPrefs(context)
            // A missing array means no sessions have been saved yet. Any exception while parsing,
            // even from one bad element, turns the whole result into an empty list, and the
            // methods that modify and save then rewrite storage from that empty list.
            val json = prefs.getString(KEY_SESSIONS, null) ?: return emptyList()
            val jsonArray = JSONArray(json)
            val list = mutableListOf<Session>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(Session.fromJSONObject(obj))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the stored array as a whole, and the edit extension applies the write
     * asynchronously by default.
     */
    private fun saveSessions(context: Context, sessions: List<Session>) {
        val jsonArray = JSONArray()
        sessions.forEach { session ->
            jsonArray.put(session.toJSONObject())
        }
        getPrefs(context).edit { putString(KEY_SESSIONS, jsonArray.toString()) }
    }

    fun startNewSession(context: Context, sessionName: String?, userName: String?, trackingServer: String?, sessionId: String?, secretId: String?, isPublic: Boolean): Long {
        // The same millisecond timestamp is stored as the current session id and returned to the
        // caller, so two sessions started in the same millisecond would share it.
        val now = System.currentTimeMillis()
        val newSession = Session(now, now, sessionName, userName, false, trackingServer, sessionId, secretId, isPublic)
        val sessions = getAllSessions(context).toMutableList()
        sessions.add(0, newSession) // add at beginning (most recent first)
        saveSessions(context, sessions)
        // Save current session id
        val prefs = getPrefs(context)
        prefs.edit { putLong(KEY_CURRENT_SESSION_ID, now) }
        return now
    }

    fun markCurrentSessionFinished(context: Context) {
        val prefs = getPrefs(context)
        // -1 means no session is running, and in that case nothing changes.
        val currentId = prefs.getLong(KEY_CURRENT_SESSION_ID, -1L)
        if (currentId == -1L) return
        // The stored id is cleared afterwards even if no session in the list matches it.
        markSessionFinished(context, currentId)
        // Clear current session id
        prefs.edit { remove(KEY_CURRENT_SESSION_ID) }
    }

    fun markSessionFinished(context: Context, sessionId: Long) {
        val sessions = getAllSessions(context).toMutableList()
        // Only the first match is updated. Because the list is kept newest first, the most recent
        // session wins when ids repeat, and an unknown id leaves storage untouched.
        val idx = sessions.indexOfFirst { it.id == sessionId }
        if (idx != -1) {
            val old = sessions[idx]
            sessions[idx] = old.copy(isFinished = true)
            saveSessions(context, sessions)
        }
    }

    fun deleteSession(context: Context, sessionId: Long) {
        val sessions = getAllSessions(context).toMutableList()
        // Uses the same lookup as markSessionFinished, so an unknown id writes nothing.
        val idx = sessions.indexOfFirst { it.id == sessionId }
        if (idx != -1) {
            sessions.removeAt(idx)
            saveSessions(context, sessions)
        }
    }
}
