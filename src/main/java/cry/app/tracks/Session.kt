/*
 * Models a stored tracking session and converts it to and from org.json objects. toJSONObject
 * writes all nine fields, and absent strings are stored as JSONObject.NULL so their keys stay
 * present. fromJSONObject reads them back and turns JSON null into Kotlin null.
 */
package cry.app.tracks

import org.json.JSONObject

data class Session(
    val id: Long,
    val creationDate: Long,
    val sessionName: String?,
    val userName: String?,
    val isFinished: Boolean,
    val trackingServer: String?,
    val sessionId: String?,
    val secretId: String?,
    val isPublic: Boolean
) {
    fun toJSONObject(): JSONObject {
        val js = JSONObject()
        js.put("id", id)
        js.put("creationDate", creationDate)
        // A plain null would drop the key from the JSONObject, but JSONObject.NULL keeps it, so
        // isNull later reads it back as null.
        js.put("sessionName", sessionName ?: JSONObject.NULL)
        js.put("userName", userName ?: JSONObject.NULL)
        js.put("isFinished", isFinished)
        js.put("trackingServer", trackingServer ?: JSONObject.NULL)
        js.put("sessionId", sessionId ?: JSONObject.NULL)
        js.put("secretId", secretId ?: JSONObject.NULL)
        js.put("isPublic", isPublic)
        return js
    }

    companion object {
        /**
         * getLong, getBoolean and getString throw JSONException when a key is missing or cannot be
         * converted. isNull is also true for a missing key, so an absent optional string loads as
         * null.
         */
        fun fromJSONObject(json: JSONObject): Session {
            // Only isPublic uses optBoolean, so JSON written without that key loads as false
            // instead of failing.
            return Session(
                id = json.getLong("id"),
                creationDate = json.getLong("creationDate"),
                sessionName = if (json.isNull("sessionName")) null else json.getString("sessionName"),
                userName = if (json.isNull("userName")) null else json.getString("userName"),
                isFinished = json.getBoolean("isFinished"),
                trackingServer = if (json.isNull("trackingServer")) null else json.getString("trackingServer"),
                sessionId = if (json.isNull("sessionId")) null else json.getString("sessionId"),
                secretId = if (json.isNull("secretId")) null else json.getString("secretId"),
                isPublic = json.optBoolean("isPublic", false)
            )
        }
    }
}
