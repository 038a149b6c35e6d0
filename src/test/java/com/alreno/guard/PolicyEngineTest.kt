package com.alreno.guard

import android.content.Intent
import android.os.Looper
import com.alreno.guard.ui.FreezeActivity
import com.alreno.guard.util.PolicyEngine
import com.alreno.guard.util.Prefs
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyEngineTest : StubTestBase() {
    private val today = LocalDate.now().dayOfWeek.value // Mon=1..Sun=7

    /** "HH:mm" at now + minutes, wrapping round the day. */
    private fun at(minutes: Int): String {
        // plusMinutes wraps past midnight: at 23:30, at(60) gives "00:30".
        val t = LocalTime.now().plusMinutes(minutes.toLong())
        return "%02d:%02d".format(t.hour, t.minute)
    }

    private fun rule(action: String, start: String, end: String, vararg days: Int = intArrayOf(today)) =
        JSONObject().put("action", action).put("startTime", start).put("endTime", end)
            .put("weekdays", JSONArray(days.toList()))

    /** The minute of now + minutes, as an epoch minute. */
    private fun minuteIn(minutes: Int) = System.currentTimeMillis() / 60_000 + minutes

    /**
     * The stub derives the version from the rules' content, so any change counts as changed. With
     * no arguments, sync serves an empty list.
     */
    private fun sync(vararg rules: Any) {
        stub.policies(JSONArray(rules.toList()))
        PolicyEngine.syncIfNeeded(app)
    }

    /**
     * Reads the next started activity by default. It returns null when nothing was started and
     * fails when something other than the freeze screen was started.
     */
    private fun freezeUntilMinute(i: Intent? = shadowOf(app).nextStartedActivity): Long? {
        if (i == null) return null
        assertEquals(FreezeActivity::class.java.name, i.component!!.className)
        return i.getLongExtra("until", 0) / 60_000
    }

    @Test
    fun startSyncsAndFreezesThenUnfreezes() {
        Prefs.saveToken(app, TOKEN)
        // The rule ends at at(60), so the expected end is the minute one hour from now.
        val end = minuteIn(60)
        stub.policies(JSONArray().put(rule("freeze", at(-60), at(60))))
        val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        var started: Intent? = null
        // The service runs its first round at once on its own thread, so the test polls until that
        // round starts the freeze screen.
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(end, freezeUntilMinute(started))

        val screen = Robolectric.buildActivity(FreezeActivity::class.java, started).setup()
        sync()
        // With the rules cleared, evaluate returns false and posts the screen's close, which the
        // idle below runs.
        assertFalse(PolicyEngine.evaluate(app))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        service.destroy()
    }

    @Test
    fun unboundDeviceNeverAsksForPolicies() {
        // No token is saved in this test.
        val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
        // Updater comes last in a round, so its request means the round is over.
        waitFor { stub.requests.isNotEmpty() }
        // The only request is for the latest version, so without a token the round sent no policy
        // request.
        assertEquals(listOf("/api/v1/device/latest"), stub.requests.toList())
        service.destroy()
    }

    @Test
    fun whitelistAndNightFollowSyncedRules() {
        Prefs.saveToken(app, TOKEN)
        fun apps(vararg a: String) = JSONArray(a.toList())
        // Only a, b and e are expected to be in force. The string and number entries are not
        // rules, c's rule is disabled and d's window opens an hour from now.
        sync(
            "not a rule", 7,
            rule("whitelist", at(-60), at(60)).put("appWhitelist", apps("a", "b")),
            rule("whitelist", at(-60), at(60)).put("appWhitelist", apps("c")).put("enabled", false),
            rule("whitelist", at(60), at(120)).put("appWhitelist", apps("d")),
            rule("whitelist", at(-10), at(10)).put("appWhitelist", apps("e")),
            rule("sleep", "ab:cd", "7").put("name", "午睡"),
            rule("sleep", at(60), at(120)).put("name", "睡眠"),
            rule("sleep", at(-60), at(60)).put("name", "睡觉"),
        )
        assertEquals(setOf("a", "b", "e"), PolicyEngine.whitelistApps())
        assertFalse(PolicyEngine.isNightNow())

        // With no rules synced, the night check expects a fixed window from 22:00 to before 06:00.
        sync()
        val h = LocalTime.now().hour
        assertEquals(h >= 22 || h < 6, PolicyEngine.isNightNow())
    }

    @Test
    fun freezeWindowsWeekdaysAndEndTimes() {
        Prefs.saveToken(app, TOKEN)
        val everyDay = (1..7).toList().toIntArray()
        val allButToday = everyDay.filter { it != today }.toIntArray()
        // Example at 10:00: longWindow runs from 09:00 across midnight to 08:00 tomorrow, which is
        // 22 hours on.
        val (longEnd, shortEnd) = minuteIn(22 * 60) to minuteIn(60)
        val longWindow = rule("freeze", at(-60), at(-120)) // all day but the two hours before now
        // Also cross-day: at 10:00 it runs from 12:00 to 11:00, so now falls in the part carried
        // over from yesterday.
        val shortWindow = rule("freeze", at(120), at(60))
        sync(longWindow)
        assertTrue(PolicyEngine.evaluate(app))
        assertEquals(longEnd, freezeUntilMinute())

        // Cross-day, before its end: the end is today's, an hour on. The earliest end wins.
        sync(longWindow, shortWindow)
        assertTrue(PolicyEngine.evaluate(app))
        assertEquals(shortEnd, freezeUntilMinute())

        sync(
            rule("freeze", at(-60), at(60), *allButToday),
            rule("freeze", at(-60), at(60)).put("enabled", false),
            rule("freeze", "24:00", at(60), *everyDay),
            rule("freeze", "7", at(60), *everyDay),
            rule("freeze", "ab:cd", at(60), *everyDay),
        )
        // None of these freeze. The only valid window skips today, one is disabled, and the start
        // times 24:00, 7 and ab:cd are not accepted.
        assertFalse(PolicyEngine.evaluate(app))
    }

    @Test
    fun unchangedVersionKeepsCachedRulesUnlessForced() {
        Prefs.saveToken(app, TOKEN)
        // Both serves carry the fixed version v1. The second sync sends ver=v1, the stub answers
        // changed false, and the cached x stays.
        stub.policies(JSONArray().put(rule("whitelist", at(-60), at(60)).put("appWhitelist", JSONArray().put("x"))), "v1")
        PolicyEngine.syncIfNeeded(app)
        stub.policies(JSONArray().put(rule("whitelist", at(-60), at(60)).put("appWhitelist", JSONArray().put("y"))), "v1")
        PolicyEngine.syncIfNeeded(app)
        assertEquals(setOf("x"), PolicyEngine.whitelistApps())
        assertEquals("/api/v1/device/policy?ver=v1", stub.requests.last())
        // force makes the sync pick up y even though the version is unchanged.
        PolicyEngine.syncIfNeeded(app, force = true)
        assertEquals(setOf("y"), PolicyEngine.whitelistApps())
    }
}
