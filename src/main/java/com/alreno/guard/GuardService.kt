/*
 * Keeps one background scheduler per service instance, built on the first start command and shut
 * down in onDestroy. Each round runs the policy sync, the freeze evaluation and the update check
 * in that order on one worker thread, so rounds never overlap.
 */
package com.alreno.guard

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.alreno.guard.util.PolicyEngine
import com.alreno.guard.util.Updater
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** 入口: 系统启动本服务后, 后台线程立即并每分钟执行一轮 同步策略 → 评估冻结 → 检查升级. */
class GuardService : Service() {
    private var loop: ScheduledExecutorService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The null check makes a repeated start command reuse the running loop rather than add a
        // second schedule.
        if (loop == null) {
            loop = Executors.newSingleThreadScheduledExecutor().apply {
                // With a fixed delay, the next round starts one minute after the previous round
                // ends, so a slow round pushes the next one back instead of stacking.
                scheduleWithFixedDelay({ tick() }, 0, 1, TimeUnit.MINUTES)
            }
        }
        return START_STICKY
    }

    private fun tick() {
        // An exception would cancel the schedule, so it is logged and the next minute runs again.
        try {
            PolicyEngine.syncIfNeeded(this)
            PolicyEngine.evaluate(this)
            Updater.checkAndMaybeUpdate(this)
        } catch (e: Exception) {
            Log.w("hxg", "tick: ${e.message}")
        }
    }

    override fun onDestroy() {
        loop?.shutdownNow()
        // Clearing the field lets a later start command build a fresh loop.
        loop = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
