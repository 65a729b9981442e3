/*
 * Holds one recorded location sample, with position, motion, accuracy, battery and cell-quality
 * readings, a time string and an index, so that it can be passed between components as a Parcel.
 */
package cry.app.tracks

import android.os.Parcel
import android.os.Parcelable

// Parcelable data class for a single recorded track point
data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float,
    val accuracy: Float,
    val bearing: Float,
    val battery: Int,
    val cellQuality: Int,
    val time: String,
    val index: Long
) : Parcelable {
    override fun describeContents(): Int = 0
    /**
     * Fields are written in constructor order, which createFromParcel relies on, so any new field
     * must take the same position in both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(altitude)
        dest.writeFloat(speed)
        dest.writeFloat(accuracy)
        dest.writeFloat(bearing)
        dest.writeInt(battery)
        dest.writeInt(cellQuality)
        dest.writeString(time)
        dest.writeLong(index)
    }
    companion object CREATOR : Parcelable.Creator<TrackPoint> {
        /**
         * Reads mirror the write order: three doubles, three floats, two ints, the string and then
         * the long. A null time string throws here.
         */
        override fun createFromParcel(parcel: Parcel) = TrackPoint(
            parcel.readDouble(), parcel.readDouble(), parcel.readDouble(),
            parcel.readFloat(), parcel.readFloat(), parcel.readFloat(),
            parcel.readInt(), parcel.readInt(), parcel.readString()!!, parcel.readLong()
        )
        override fun newArray(size: Int) = arrayOfNulls<TrackPoint>(size)
    }
}
