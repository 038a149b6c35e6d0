package com.alreno.guard

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.alreno.guard.stubs.PlatformStub
import com.alreno.guard.util.Updater
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest : StubTestBase() {
    /**
     * The bytes follow a pattern rather than being uniform, so the copy comparison catches
     * truncation or reordering.
     */
    private val apk = ByteArray(100_000) { (it * 31).toByte() }

    @Test
    fun deviceOwnerInstallsNewerApkThroughSession() {
        // The loop below treats version 1 as not newer, so version 2 is an update.
        stub.latest(apk, 2)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
        assertTrue(Updater.checkAndMaybeUpdate(app))
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
        // Committing the session hands its status to the app's UPDATE_INSTALLED broadcast.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertEquals("com.alreno.guard.UPDATE_INSTALLED", shadowOf(app).broadcastIntents.single().action)
    }

    @Test
    fun otherwiseAsksForInstallPermissionThenSystemInstaller() {
        stub.latest(apk, 2)
        // Without permission to request installs, the call returns false and opens the settings
        // screen for this package instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(Updater.checkAndMaybeUpdate(app))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.alreno.guard", settings.dataString)

        // reset clears the once-a-day marker, so the second call fetches again.
        reset()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Updater.checkAndMaybeUpdate(app))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        // A file:// URI would be refused on API 24+: it goes out through the FileProvider.
        assertEquals("content", view.data!!.scheme)
    }

    @Test
    fun sameVersionBadHashOrSecondCallInstallsNothing() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Three answers that are each refused: version 1, the hash of a different one-byte array,
        // and an empty hash, which the stub leaves out of its answer.
        for ((code, sha) in listOf(1 to PlatformStub.sha256(apk), 2 to PlatformStub.sha256(ByteArray(1)), 2 to "")) {
            // Without this reset, the first case's marker would stop the other cases before any
            // request.
            reset()
            stub.latest(apk, code, sha)
            assertFalse(Updater.checkAndMaybeUpdate(app))
        }
        // A good answer now, but today's check is done: no request is made.
        stub.latest(apk, 2)
        val asked = stub.requests.size
        assertFalse(Updater.checkAndMaybeUpdate(app))
        // The request count is unchanged, so the marker stops the call before it reaches the
        // network.
        assertEquals(asked, stub.requests.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
