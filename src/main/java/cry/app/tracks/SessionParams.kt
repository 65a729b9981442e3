/*
 * Carries the settings for a tracking session between Android components by writing its six fields
 * to a Parcel and rebuilding them through CREATOR.
 */
package cry.app.tracks

import android.os.Parcel
import android.os.Parcelable

// Data class for session parameters
data class SessionParams(
    val interval: Int,
    val uploadInterval: Int,
    val sessionName: String,
    val userName: String,
    val trackingServer: String,
    val isPublic: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(interval)
        dest.writeInt(uploadInterval)
        dest.writeString(sessionName)
        dest.writeString(userName)
        dest.writeString(trackingServer)
        // The flag is stored as 1 or 0 and read back as true for any nonzero value.
        dest.writeInt(if (isPublic) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<SessionParams> {
        /**
         * Reads must follow the write order exactly. The strings were written from non-null
         * fields, so the !! checks hold for parcels this class wrote.
         */
        override fun createFromParcel(parcel: Parcel) = SessionParams(
            parcel.readInt(), parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0
        )
        override fun newArray(size: Int) = arrayOfNulls<SessionParams>(size)
    }
}
