package com.aldevex.viewmodel

/** The user's answer to "do you like the app?", stored and sent by its key. */
enum class UserLikesAppSentiment(val key: String) {
    UNKNOWN("unknown"),
    TRUE("true"),
    FALSE("false");

    override fun toString() = key
}
