package cry.app.tracks

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks the session finished on the server (POST /api/sessions/{id}/finish?secret=...).
 * Returns (true, null) on 204, else (false, the message the callers' error dialogs show).
 */
suspend fun finishTrackingSession(
    server: String,
    sessionId: String,
    secretId: String
): Pair<Boolean, String?> = sessionCall("POST", "https://$server/api/sessions/$sessionId/finish", secretId, "Finish session")

/**
 * Deletes the session and all it holds from the server (DELETE /api/sessions/{id}?secret=...).
 * Returns (true, null) on 204, else (false, the message the callers' error dialogs show).
 */
suspend fun deleteTrackingSession(
    server: String,
    sessionId: String,
    secretId: String
): Pair<Boolean, String?> = sessionCall("DELETE", "https://$server/api/sessions/$sessionId", secretId, "Delete session")

private suspend fun sessionCall(
    method: String,
    address: String,
    secretId: String,
    what: String
): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val url = URL("$address?secret=${URLEncoder.encode(secretId, "UTF-8")}")
        connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 5000
        }
        val responseCode = connection.responseCode
        TrackingService.log("$what response: $responseCode")
        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Pair(true, null)
        } else {
            val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            Pair(false, "HTTP $responseCode: $body".trim())
        }
    } catch (e: Exception) {
        TrackingService.log("$what error: ${e.message}")
        Pair(false, e.message ?: e.toString())
    } finally {
        connection?.disconnect()
    }
}
