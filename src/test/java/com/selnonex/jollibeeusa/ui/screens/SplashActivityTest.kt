/*
 * Verifies the splash timing and hand-off. Nothing starts within 1400 ms of main-looper time, and
 * MainActivity has started by 1500 ms. The launch intent's data and extras go with it, and the
 * splash finishes.
 */
package com.selnonex.jollibeeusa.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Checking before and after the 1400 ms mark brackets the splash delay to more than 1400 ms
     * and at most 1500 ms, so changing that delay fails these tests.
     */
    private fun launch(intent: Intent): Pair<SplashActivity, Intent?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return splash to shadowOf(splash).nextStartedActivity
    }

    @Test
    fun launcherOpensMainActivityWithTheLaunchPayloadAfterTheSplash() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Also checks that the manifest makes SplashActivity the launcher entry.
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        intent.data = Uri.parse("app://offers/42")
        intent.putExtra("campaign", "spring")

        val (splash, opened) = launch(intent)
        assertEquals(MainActivity::class.java.name, opened?.component?.className)
        assertEquals(intent.data, opened?.data)
        assertEquals("spring", opened?.getStringExtra("campaign"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun plainLaunchStillOpensMainActivity() {
        // An intent with no data or extras must still open MainActivity, and its data stays null.
        val (_, opened) = launch(Intent(app, SplashActivity::class.java))
        assertEquals(MainActivity::class.java.name, opened?.component?.className)
        assertNull(opened?.data)
    }
}
