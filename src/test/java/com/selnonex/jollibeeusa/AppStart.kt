/*
 * Starts the app the way a launcher would. It reads the manifest's launch intent, optionally adds
 * a data URI and string extras from system properties, and runs the splash. After two seconds of
 * main-looper time, it opens whatever activity the splash started and prints that activity's data
 * and extras.
 */
package com.selnonex.jollibeeusa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app with Robolectric as its host (see the README):
 * `mvn test -Dtest=AppStart [-Dapp.link=URI] [-Dapp.extras=key=value,...]`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Builds and fully sets up the activity named by the intent's component; a class that is not
     * an Activity fails at asSubclass.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest declares no launcher activity")
        System.getProperty("app.link")?.let { launch.data = Uri.parse(it) }
        // For example, -Dapp.extras=a=1,b=x=y gives the extras a=1 and b=x=y; items without an
        // equals sign are skipped.
        System.getProperty("app.extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            launch.putExtra(key, value)
        }
        val splash = open(launch)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val opened = open(shadowOf(splash).nextStartedActivity ?: error("the splash opened nothing"))
        val extras = opened.intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.getString(it) } }
        println("Opened ${opened.javaClass.simpleName}: data=${opened.intent.data}, extras=$extras")
    }
}
