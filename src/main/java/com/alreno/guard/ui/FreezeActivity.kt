/*
 * Shows a full-screen notice of the freeze end time and keeps the one live instance in a static
 * field, so other code can ask whether it is showing and close it from any thread. start launches
 * it with the end time as an extra, and onCreate and onNewIntent both pass that extra through
 * show.
 */
package com.alreno.guard.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import com.alreno.guard.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 冻结覆盖窗: 显示解冻时间 (本地 HH:mm), 由 PolicyEngine.evaluate 打开和关闭. */
class FreezeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_freeze)
        // Set before show, so isShowing is already true once the screen is created.
        current = this
        show(intent)
    }

    /** launchMode=singleTask: 显示中再次 start 只刷新时间. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent)
    }

    override fun onDestroy() {
        // The identity check keeps an older instance that is being destroyed from clearing the
        // field after a newer one has replaced it.
        if (current === this) current = null
        super.onDestroy()
    }

    private fun show(i: Intent) {
        // A missing extra falls back to 0, which formats as the epoch's local time rather than
        // failing.
        val hm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(i.getLongExtra(EXTRA_UNTIL, 0)))
        findViewById<TextView>(R.id.freeze_text)?.text = getString(R.string.freeze_until, hm)
    }

    companion object {
        private const val EXTRA_UNTIL = "until"
        @Volatile private var current: FreezeActivity? = null

        fun isShowing(): Boolean = current != null

        fun start(ctx: Context, until: Long) {
            ctx.startActivity(Intent(ctx, FreezeActivity::class.java)
                .putExtra(EXTRA_UNTIL, until)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** 可在任意线程调用, 在主线程关闭正在显示的那一个. */
        fun stop(ctx: Context) {
            // Posting to the main looper runs finish on the UI thread, and if nothing is showing
            // when the post runs, ?. makes it do nothing.
            Handler(ctx.mainLooper).post { current?.finish() }
        }
    }
}
