package com.example.commoncodelibrary.model

import android.os.Parcel
import android.os.Parcelable

/** One row of the free/premium comparison: free and premium are "free" or "premium". */
data class PremiumFeatureIntroPojo(val title: String, val free: String, val premium: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(free)
        dest.writeString(premium)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PremiumFeatureIntroPojo> {
            override fun createFromParcel(source: Parcel) =
                PremiumFeatureIntroPojo(source.readString()!!, source.readString()!!, source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<PremiumFeatureIntroPojo>(size)
        }
    }
}
