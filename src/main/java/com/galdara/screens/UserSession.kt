package com.galdara.screens

/**
 * The relay user id of this session, as the stream screen last read it from the preferences.
 */
object UserSession {
    var userId: String? = null
}
