/*
 * Carries one point of interest between components as a Parcelable value.
 */
package cry.app.tracks

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PoiPoint(
    val latitude: Double,
    val longitude: Double,
    val kind: String,
    val time: String,
    val name: String?,
    val description: String?,
    var image: ByteArray? = null,
    var isSynced: Boolean = false
) : Parcelable
