/*
 * Records one FinApp process (its pid, task id, activity name and app identity fields) and
 * flattens it into a Parcel so it can cross process boundaries. The nested creator rebuilds an
 * instance from the Parcel in the same field order as writeToParcel. The creator also decides from
 * a process name whether a process is a FinApp one. Android finds the creator through the static
 * CREATOR field.
 */
package app.aidl.router

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import app.util.getProcessName

data class FinAppProcess(
        val processId: Int,
        val taskId: Int,
        val activityName: String,
        val appId: String,
        val appType: String,
        val appVersion: String,
        val appMd5: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written as two ints, then five strings, and createFromParcel reads them back
        // in exactly this order, so the two methods must change together.
        parcel.writeInt(processId)
        parcel.writeInt(taskId)
        parcel.writeString(activityName)
        parcel.writeString(appId)
        parcel.writeString(appType)
        parcel.writeString(appVersion)
        parcel.writeString(appMd5)
    }

    override fun describeContents(): Int {
        return 0
    }

    class FinAppProcessCreator : Parcelable.Creator<FinAppProcess> {

        override fun createFromParcel(parcel: Parcel): FinAppProcess {
            // readString()!! throws if a null string is read; writeToParcel does not produce one,
            // since every field is a non-null String.
            return FinAppProcess(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FinAppProcess?> {
            return arrayOfNulls(size)
        }

        fun isCurrentProcessFinApp(context: Context): Boolean {
            return isFinAppProcessName(getProcessName(context, Process.myPid()))
        }

        fun isFinAppProcessName(processName: String?): Boolean {
            // A null name gives false, and any name containing :FinApp gives true.
            return processName?.contains(":FinApp") == true
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR = FinAppProcessCreator()
    }
}
