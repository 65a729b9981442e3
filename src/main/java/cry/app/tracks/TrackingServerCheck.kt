/*
 * Checks whether a host answers an HTTPS GET to /api/ping, off the caller's thread, returning true
 * only for a 200 whose body contains "pong"; any exception yields false.
 */
package cry.app.tracks

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testTrackingServer(server: String): Boolean = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        // server is inserted after the scheme, so it must be a bare host, optionally with a port.
        val url = URL("https://$server/api/ping")

        connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
            doInput = true
        }

        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val inputStream = connection.getInputStream()
            inputStream.bufferedReader().use {
                val result = it.readText()
                // Returns from the whole withContext block after use closes the reader.
                return@withContext result.contains("pong")
            }
        }
        false
    } catch (e: Exception) {
        false
    } finally {
        // Runs on every path, including early return and exceptions.
        connection?.disconnect()
    }
}
