/*
 * Waits 1.5 seconds, then starts MainActivity and finishes the splash screen.
 */
package com.selnonex.jollibeeusa.ui.screens

import android.content.Intent
import kotlinx.coroutines.delay

class SplashNavigation(private val activity: SplashActivity) {
    suspend fun navigate() {
        delay(1500)
        val intent = Intent(activity, MainActivity::class.java)
        // Copies the launch intent's extras and data URI, when present, so MainActivity receives
        // them.
        activity.intent.extras?.let { intent.putExtras(it) }
        activity.intent.data?.let { intent.data = it }
        activity.startActivity(intent)
        activity.finish()
    }
}
