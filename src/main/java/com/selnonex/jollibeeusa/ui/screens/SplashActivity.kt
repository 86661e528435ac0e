/*
 * Launcher screen that hands its work to a coroutine on the main thread and cancels that scope
 * when destroyed, so any pending navigation is dropped with the activity.
 */
package com.selnonex.jollibeeusa.ui.screens

import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SplashActivity : Activity() {
    // Cancelled in onDestroy, as a lifecycle scope would be.
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched after super.onCreate, so the activity is fully created before navigation starts
        // from it.
        scope.launch { SplashNavigation(this@SplashActivity).navigate() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
