package com.example.commoncodelibrary.model

/**
 * label is "Android apps"/"Windows apps" on the first entry of a group and the text "null" on the
 * others; link is the package name for type 1 (Android) and the download URL for type 3 (Windows).
 */
data class MoreAppsModel(
    val label: String,
    val title: String,
    val icon: Int,
    val description: String,
    val link: String,
    val type: Int,
    val videoUrl: String
)
