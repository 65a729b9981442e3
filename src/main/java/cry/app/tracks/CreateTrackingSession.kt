/*
 * Registers a new tracking session with a server over HTTPS by sending a PUT with a small JSON
 * body to /api/sessions, and on a 201 reply reads back the session id and secret. The whole call
 * runs on the IO dispatcher, and every failure, whether a non-201 code or any thrown exception,
 * ends in null.
 */
package cry.app.tracks

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Creates a tracking session on the server
 * Returns Pair<sessionId, secretId> if successful, null otherwise
 */
suspend fun MainActivity.createTrackingSession(
    server: String,
    params: SessionParams
): Pair<String, String>? = withContext(Dispatchers.IO) {
    // Declared outside the try so that finally can disconnect it even when a later step throws.
    var connection: HttpURLConnection? = null

    try {
        TrackingService.log("Creating session on server: $server")
        val url = URL("https://$server/api/sessions")
        connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }

        // JSONObject.quote escapes the names, so quotes or backslashes in them cannot break the
        // JSON; isPublic is inserted unquoted.
        val requestBody = """
                    {
                        "name": ${JSONObject.quote(params.sessionName)},
                        "user": ${JSONObject.quote(params.userName)},
                        "public": ${params.isPublic}
                    }
                """.trimIndent()

        connection.outputStream.use { it.write(requestBody.toByteArray()) }

        val responseCode = connection.responseCode
        TrackingService.log("Create session response: $responseCode")

        // Only 201 counts as success, so any other code, even 200, returns null without reading
        // the body.
        if (responseCode == HttpURLConnection.HTTP_CREATED) {
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            // getString throws if a key is missing, and the catch below turns that into null.
            val sessionId = json.getString("id")
            val secretId = json.getString("secret")
            Pair(sessionId, secretId)
        } else {
            null
        }
    } catch (e: Exception) {
        TrackingService.log("Create session error: ${e.message}")
        null
    } finally {
        connection?.disconnect()
    }
}
