package com.alreno.guard

import com.alreno.guard.net.ApiClient
import com.alreno.guard.stubs.PlatformStub
import com.alreno.guard.util.Updater
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** The app pointed at a fresh platform stand-in; Updater's once-a-day marker cleared. */
abstract class StubTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected val stub = PlatformStub(TOKEN)

    @Before fun reset() {
        ApiClient.base = stub.address
        Updater::class.java.getDeclaredField("checkedToday").apply { isAccessible = true }.setLong(null, 0)
    }

    @After fun closeStub() = stub.close()

    /**
     * Polls every 20 ms for up to 10 s, for work done on the service's thread.
     */
    protected fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    companion object { const val TOKEN = "tk-1" }
}
