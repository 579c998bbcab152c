package com.example.commoncodelibrary.model

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionPojo(val icon: Int, val title: String, val subTitle: String, val isPremium: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(icon)
        dest.writeString(title)
        dest.writeString(subTitle)
        dest.writeInt(if (isPremium) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubscriptionPojo> {
            override fun createFromParcel(source: Parcel) =
                SubscriptionPojo(source.readInt(), source.readString()!!, source.readString()!!, source.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<SubscriptionPojo>(size)
        }
    }
}
