/*
 * Carries one feedback submission: rating, comment, and app, OS, build and subscription details.
 * Moshi's @Json annotations fix each JSON key, and every field is nullable.
 */
package com.example.commoncodelibrary.model

import com.squareup.moshi.Json

data class FeedbackPojo(
    @Json(name = "rating")
    val rating: Float?,
    @Json(name = "comment")
    val comment: String?,
    @Json(name = "appId")
    val appId: Int?,
    @Json(name = "appVer")
    val appVer: String?,
    @Json(name = "appLang")
    val appLang:String?,
    @Json(name = "subStatus")
    val subStatus: String?,
    @Json(name = "osVer")
    val osVer: String?,
    @Json(name = "buildNo")
    val buildNo: Int?,
    @Json(name = "userAgent")
    val userAgent: String?,
    @Json(name = "emailAddress")
    val emailAddress: String?
    )
