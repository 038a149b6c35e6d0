package com.alreno.guard

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.widget.TextView
import com.alreno.guard.stubs.PlatformStub
import com.alreno.guard.ui.FreezeActivity
import com.alreno.guard.util.Prefs
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README), left out of the test run: Robolectric plays Android. The platform
 * stand-in serves the app's default address with -Drules (stubs/rules.json) and, given -Dapk, that
 * file as -DversionCode (2). The device is bound (-Downer=true: the app is device owner),
 * GuardService started, and for -Dseconds (10) each screen the app asks for is opened.
 */
@RunWith(RobolectricTestRunner::class)
class GuardStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        PlatformStub("tk-start", 8080).use { stub ->
            stub.policies(JSONArray(File(System.getProperty("rules", "stubs/rules.json")).readText()))
            System.getProperty("apk")?.let { stub.latest(File(it).readBytes(), System.getProperty("versionCode", "2").toInt()) }
            Prefs.saveToken(app, "tk-start")
            if (System.getProperty("owner") == "true") shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
            val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
            val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "10").toLong()
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                val i = shadowOf(app).nextStartedActivity
                if (i == null) Thread.sleep(100)
                else if (i.component?.className != FreezeActivity::class.java.name) println("started: $i")
                else Robolectric.buildActivity(FreezeActivity::class.java, i).setup().get()
                    .also { println("freeze screen: " + it.findViewById<TextView>(R.id.freeze_text)!!.text) }
            }
            shadowOf(app).broadcastIntents.forEach { println("broadcast: $it") }
            service.destroy()
        }
    }
}
