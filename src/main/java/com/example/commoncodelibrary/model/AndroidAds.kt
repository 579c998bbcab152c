/*
 * Holds one promoted app's name, store links and banner image.
 */
package com.example.commoncodelibrary.model

data class AndroidAds(var id:Int,val productName:String?, val marketUri:String, val playStoreUri: String,val bannerImageId:Int)
