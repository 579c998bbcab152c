package com.example.commoncodelibrary.model

data class WindowsAds(val id: Int, val name: String, val link: String, val bannerImageId: Int)
