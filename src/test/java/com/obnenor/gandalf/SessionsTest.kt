/*
 * Checks session counting. initialSetup counts the first session only once even when called twice.
 * After that, activity starts open a new session only when the app returns from the background
 * after the interval, which this test takes to be under 2.1 seconds.
 */
package com.obnenor.gandalf

import android.app.Activity
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.model.CampaignType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionsTest {

    @Test
    fun countsSessionsAcrossBackgroundAfterTheInterval() {
        val gandalf = Gandalf(app, "App", DEFAULT_CONFIG)
        val storage = GeneralStorage(app, "")

        gandalf.initialSetup()
        gandalf.initialSetup()
        assertEquals(1, storage.globalSessionCounter)
        assertEquals(1, storage.sessionsPerVersion)
        gandalf.campaign("level_complete")
        gandalf.trackImpression(CampaignType.INTERSTITIAL)

        // Stopping the only started activity sends the app to the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.stop()
        // Back within the interval: the same session.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        assertEquals(1, storage.globalSessionCounter)

        // Longer than the interval, so the next activity start counts as a new session.
        Thread.sleep(2100)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(2, storage.globalSessionCounter)
        assertEquals(2, storage.sessionsPerVersion)
        // Per-session counts restart with the new session; totals stay.
        val impression = gandalf.getLastImpression(CampaignType.INTERSTITIAL, "inter_main", "level_complete")!!
        assertEquals(listOf(1, 0, 2), listOf(impression.impressionNumber, impression.sessionImpressionNumber, impression.sessionNumber))
    }
}
