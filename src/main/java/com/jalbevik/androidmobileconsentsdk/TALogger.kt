package com.jalbevik.androidmobileconsentsdk

import android.util.Log

/**
 * Logger of the consent SDK, writing to the Android log under one tag.
 */
object TALogger {
    /**
     * The tests count log entries under this tag, so changing it changes what they see.
     */
    const val TAG = "ConsentSDK"

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
