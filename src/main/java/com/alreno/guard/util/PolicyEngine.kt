/*
 * Keeps a server-supplied list of JSON rules in memory and answers time-of-day questions from it.
 * syncIfNeeded fetches the rules with the stored token, sending the last version so the server can
 * report them unchanged, and swaps the whole list in at once. evaluate matches freeze rules
 * against the local weekday and time, then starts or stops FreezeActivity. whitelistApps and
 * isNightNow read the same list and use the same window test. All readers see whichever list was
 * set last.
 */
package com.alreno.guard.util

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alreno.guard.net.ApiClient
import com.alreno.guard.ui.FreezeActivity
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * 策略引擎:
 * - 客户端从平台拉取策略, 按 version 缓存在内存中
 * - evaluate(ctx) 判定当前是否该冻结
 * - 支持跨天的 freeze 时段(如 22:00 → 06:00)
 */
object PolicyEngine {

    /**
     * Only ever replaced whole by set() with a freshly built list, never changed in place, so a
     * reader iterating get() sees one consistent list even while a sync runs.
     */
    private val policies = AtomicReference<List<JSONObject>>(emptyList())
    /**
     * Empty means no version is known yet, so the first request is sent without the ver query.
     */
    @Volatile private var version: String = ""
    /**
     * Set when evaluate starts the freeze screen; this lets evaluate stop it exactly once after
     * the window ends.
     */
    @Volatile private var policyFrozen: Boolean = false

    /** 从平台拉最新策略. force=true 忽略 changed 标志, 总是应用返回的策略. */
    fun syncIfNeeded(ctx: Context, force: Boolean = false) {
        try {
            val tk = Prefs.token(ctx)
            if (tk.isEmpty()) return // 未绑定跳过
            val url = if (version.isEmpty()) "/api/v1/device/policy"
                      else "/api/v1/device/policy?ver=" + Uri.encode(version)
            val j = ApiClient.get(url, tk)
            val data = j.optJSONObject("data") ?: return
            // A missing changed flag counts as true, so a response without it is applied.
            if (!force && !data.optBoolean("changed", true)) return
            version = data.optString("version", "")
            // A missing policies array clears all rules, and entries that are not objects are
            // skipped below.
            val arr = data.optJSONArray("policies") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
            policies.set(list)
            Log.i("hxg", "policy synced: ${list.size} rules, ver=$version")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers never see an exception.
            Log.w("hxg", "policy sync: ${e.message}")
        }
    }

    /**
     * 评估当前是否该冻结. 返回 true=冻结中(已显示 FreezeActivity), false=放行.
     */
    fun evaluate(ctx: Context): Boolean {
        val target = activeFreezeEnd()
        if (target != null) {
            // 应该冻结: 注册/刷新覆盖窗
            if (!policyFrozen || !FreezeActivity.isShowing()) {
                policyFrozen = true
                FreezeActivity.start(ctx, target)
            }
            return true
        } else if (policyFrozen) {
            // 原本冻结, 现在时间过了, 解锁
            policyFrozen = false
            // Stop is only called when this engine had started the freeze.
            FreezeActivity.stop(ctx)
            return false
        }
        return false
    }

    /** 当前时刻命中的 freeze 策略, 返回最早的解冻时间戳 ms. 无命中返回 null. */
    private fun activeFreezeEnd(): Long? {
        val now = Calendar.getInstance()
        val dow = now.get(Calendar.DAY_OF_WEEK) // 1=Sun..7=Sat
        // Sunday (1) becomes 7, Monday (2) becomes 1 and Saturday (7) becomes 6, so weekdays
        // arrays use Mon=1..Sun=7.
        val wd = if (dow == Calendar.SUNDAY) 7 else dow - 1 // 转 Mon=1..Sun=7
        // Minutes since midnight, e.g. 22:30 gives 1350.
        val hm = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        var bestEnd: Long? = null
        for (p in policies.get()) {
            if (!p.optBoolean("enabled", true)) continue
            if (p.optString("action") != "freeze") continue
            val days = p.optJSONArray("weekdays") ?: continue
            var dowHit = false
            // The weekday tested is today's, so at 01:00 on Tuesday an overnight rule must list
            // Tuesday to match.
            for (i in 0 until days.length()) if (days.optInt(i) == wd) { dowHit = true; break }
            if (!dowHit) continue
            val sHM = parseHM(p.optString("startTime")) ?: continue
            val eHM = parseHM(p.optString("endTime")) ?: continue
            // Same-day windows include the start and exclude the end. Equal start and end give an
            // empty range that never matches.
            val inRange = if (sHM <= eHM) hm in sHM until eHM
                          else (hm >= sHM || hm < eHM) // 跨天, 如 22:00→06:00
            if (!inRange) continue

            // 算出这次 freeze 的真实结束时间戳
            val endCal = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, eHM / 60)
                set(Calendar.MINUTE, eHM % 60)
                set(Calendar.SECOND, 0)
                // 跨天且当前在 endHM 之前: 先回退一天, 再由下一步按是否已过去前移
                if (eHM <= sHM && hm < eHM) add(Calendar.DAY_OF_YEAR, -1)
                // Take 22:00→06:00. At 23:00, today 06:00 is past, so one day is added, giving
                // tomorrow 06:00. At 01:00, the step above moves to yesterday 06:00, which is
                // past, so one day is added back, giving today 06:00.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            val endTs = endCal.timeInMillis
            // When several rules match, the earliest end is kept.
            if (bestEnd == null || endTs < bestEnd) bestEnd = endTs
        }
        return bestEnd
    }

    /**
     * Turns "H:MM" into minutes, e.g. "7:05" gives 425. "24:00", "12" and "1:2:3" give null, and
     * callers skip that rule.
     */
    private fun parseHM(s: String): Int? {
        val parts = s.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /** 当前时段生效的 appWhitelist. */
    fun whitelistApps(): Set<String> {
        // Weekdays are not checked here. The result is the union of all matching whitelist rules,
        // with duplicates merged, and is empty when none match.
        val now = Calendar.getInstance()
        val hm = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val out = mutableSetOf<String>()
        for (p in policies.get()) {
            if (!p.optBoolean("enabled", true)) continue
            if (p.optString("action") != "whitelist") continue
            val sHM = parseHM(p.optString("startTime")) ?: continue
            val eHM = parseHM(p.optString("endTime")) ?: continue
            val inRange = if (sHM <= eHM) hm in sHM until eHM else (hm >= sHM || hm < eHM)
            if (!inRange) continue
            val arr = p.optJSONArray("appWhitelist") ?: continue
            for (i in 0 until arr.length()) out.add(arr.optString(i))
        }
        return out
    }

    /** 当前是否睡眠时段: 取名字含"睡"的策略时段, 没有则默认 22:00~06:00. */
    fun isNightNow(): Boolean {
        // The first rule whose name contains 睡 and has valid times decides, whatever its enabled,
        // action or weekdays. Otherwise the default applies, e.g. 05:59 gives true and 21:59 gives
        // false.
        val now = Calendar.getInstance()
        val hm = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        for (p in policies.get()) {
            val n = p.optString("name", "")
            if (!n.contains("睡")) continue
            val sHM = parseHM(p.optString("startTime")) ?: continue
            val eHM = parseHM(p.optString("endTime")) ?: continue
            return if (sHM <= eHM) hm in sHM until eHM else (hm >= sHM || hm < eHM)
        }
        return hm >= 22 * 60 || hm < 6 * 60
    }
}
