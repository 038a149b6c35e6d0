/*
 * Drives FreezeActivity through Robolectric. Robolectric records started activities without
 * launching them, so the test takes the intent that start sent from the shadow application and
 * feeds it to an activity controller by hand. A single test covers the whole life: the first start
 * shows the end time, a second start delivered as a new intent refreshes it, and stop followed by
 * idling the main looper finishes the screen.
 */
package com.alreno.guard

import android.os.Looper
import android.widget.TextView
import com.alreno.guard.ui.FreezeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FreezeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Uses the same pattern and default locale as the activity, so the expected text matches on
     * any machine.
     */
    private fun hm(ms: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    @Test
    fun startShowsEndTimeAndStopClosesIt() {
        // One hour ahead and later three hours ahead, so the two HH:mm strings always differ.
        val until = System.currentTimeMillis() + 3_600_000
        FreezeActivity.start(app, until)
        val controller = Robolectric.buildActivity(FreezeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val text = controller.get().findViewById<TextView>(R.id.freeze_text)!!
        assertTrue(FreezeActivity.isShowing())
        assertTrue(text.text.toString().contains(hm(until)))

        // A start while showing reaches the same screen and updates the time shown.
        FreezeActivity.start(app, until + 7_200_000)
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertTrue(text.text.toString().contains(hm(until + 7_200_000)))

        FreezeActivity.stop(app)
        // stop only posts the finish, and idling the main looper runs that post.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // isShowing turns false only after destroy and not at finish, because onDestroy is what
        // clears current.
        assertFalse(FreezeActivity.isShowing())
        // stop closes the screen without starting any other activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
