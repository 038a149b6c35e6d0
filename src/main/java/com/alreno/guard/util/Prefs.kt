/*
 * Stores the device's binding and consent values in one private SharedPreferences file, with a
 * read and a save function per key. Reads give "" or false when nothing was saved, so callers test
 * for emptiness. Writes use apply(), which persists asynchronously while later reads in the
 * process see the new value at once.
 */
package com.alreno.guard.util

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "hxg"
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun saveToken(ctx: Context, token: String) =
        sp(ctx).edit().putString("token", token).apply()

    /**
     * An empty result is what PolicyEngine treats as unbound.
     */
    fun token(ctx: Context): String =
        sp(ctx).getString("token", "") ?: ""

    fun saveDeviceNo(ctx: Context, no: String) =
        sp(ctx).edit().putString("deviceNo", no).apply()

    fun deviceNo(ctx: Context): String =
        sp(ctx).getString("deviceNo", "") ?: ""

    fun saveBindCode(ctx: Context, code: String) =
        sp(ctx).edit().putString("bindCode", code).apply()

    fun bindCode(ctx: Context): String =
        sp(ctx).getString("bindCode", "") ?: ""

    fun agreedVer(ctx: Context): String =
        sp(ctx).getString("agreedVer", "") ?: ""

    fun saveAgreedVer(ctx: Context, ver: String) =
        sp(ctx).edit().putString("agreedVer", ver).apply()

    /** 权限引导页是否已展示过. */
    fun permIntroShown(ctx: Context): Boolean =
        sp(ctx).getBoolean("permIntroShown", false)

    /**
     * One-way flag; nothing here clears it.
     */
    fun markPermIntroShown(ctx: Context) =
        sp(ctx).edit().putBoolean("permIntroShown", true).apply()
}
