/*
 * Renders a home-screen widget that shows the next shift, a pending or available count and, on the
 * wide layout, a grid of coworkers. Size and option broadcasts redraw from the data already held.
 * Other broadcasts first fetch fresh JSON from the account's server and then redraw. Fetched JSON
 * is kept in the data field and also written to shared storage under "widgetdata", so a redraw
 * that finds data null can rebuild ShiftInfo from storage. update chooses the small or wide layout
 * from the widget's size, fills in text and visibility, wires the grid to WidgetService and pushes
 * the views through AppWidgetManager.
 */
package io.zalvolix.smartplan.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import io.zalvolix.smartplan.R
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.utils.Buddy
import io.zalvolix.smartplan.utils.localised
import java.io.Serializable
import java.util.Random
import org.json.JSONObject

private const val ACTION_SCHEDULED_UPDATE = "com.smartplan.SCHEDULED_UPDATE"

/**
 * Smartplan widget
 *
 */
open class SmartplanWidget: AppWidgetProvider() {
    /**
     * Parsed shift data for the current redraw. It stays null until fetch succeeds or update
     * restores it from the stored JSON, and fetch sets it back to null when no account is set.
     */
    private var data: ShiftInfo? = null

    /**
     * Starts one fetch per widget id, so updating several widgets sends one request each, and each
     * callback redraws only its own widget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            fetch { update(context, widgetId) }
        }
    }

    /**
     * Redraws from the held or stored data without a network request.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        update(context, appWidgetId)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        // The id comes from a "widgetId" extra and is 0 when that extra is absent.
        val widgetId = intent?.getIntExtra("widgetId", 0)
        // A vendor launcher's resize action and the options-changed action redraw without
        // fetching. Any other action refreshes the data first.
        if (intent?.action.contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE") ||
            (intent?.action ?: "").contentEquals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))   {
            // Samsung fix
            update(context, widgetId)
        } else {
            fetch { update(context, widgetId) }
        }
    }

    /**
     * Runs callback exactly once on every path. With no account it runs at once with data cleared.
     * After a failed request it runs with data left as it was, and after a successful one with
     * data replaced and the JSON stored.
     */
    private fun fetch(callback: () -> Unit) {
        if (State.account == null) {
            data = null
            callback()
            return
        }
        val url = "${State.server!!.scheme}://${State.account}/widgets/wide"
        Buddy().fetch(url) { json, _ ->
            if (json == null) {
                callback()
            } else {
                data = ShiftInfo(json)
                // commit writes synchronously, so the stored copy exists before callback redraws.
                with(State.storage.edit()) {
                    putString("widgetdata", json.toString())
                    commit()
                }
                callback()
            }
        }
    }

    private enum class Size {
        SMALL,
        WIDE
    }

    /**
     * Collects span and size hints from the intent extras and from the options bundle, with a
     * missing key counting as 0, and takes the maximum of each kind. The bundle argument takes
     * precedence over the intent's options extra. When a minimum width is known, the widget is
     * WIDE if it covers at least three quarters of the screen. For example, a 1080 px screen at
     * density 2.75 is about 392 dp wide, giving a threshold near 294 dp, so a 300 dp widget is
     * WIDE and a 250 dp widget is SMALL. Otherwise a horizontal span of 4 or more gives WIDE.
     */
    private fun Context?.getsize(bundle: Bundle? = null, intent: Intent? = null, widgetId: Int): Size {
        var hSpans = arrayOf<Int>()
        var vSpans = arrayOf<Int>()
        var widths = arrayOf<Int>()
        var heights = arrayOf<Int>()
        hSpans = hSpans + (intent?.getIntExtra("widgetspanx", 0) ?: 0) + (intent?.getIntExtra("semAppWidgetColumnSpan", 0) ?: 0)
        vSpans = vSpans + (intent?.getIntExtra("widgetspany", 0) ?: 0) + (intent?.getIntExtra("semAppWidgetRowSpan", 0) ?: 0)
        heights += (intent?.getIntExtra("appWidgetMinHeight", 0) ?: 0)
        widths += (intent?.getIntExtra("appWidgetMinWidth", 0) ?: 0)
        val options = bundle ?: intent?.getBundleExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS)
        hSpans = hSpans + (options?.getInt("widgetspanx", 0) ?: 0) + (options?.getInt("semAppWidgetColumnSpan", 0) ?: 0)
        vSpans = vSpans + (options?.getInt("widgetspany", 0) ?: 0) + (options?.getInt("semAppWidgetRowSpan", 0) ?: 0)
        heights += (options?.getInt("appWidgetMinHeight", 0) ?: 0)
        widths += (options?.getInt("appWidgetMinWidth", 0) ?: 0)
        val hSpan = hSpans.maxOrNull()
        val vSpan = vSpans.maxOrNull()
        val width = widths.maxOrNull()
        val height = heights.maxOrNull()
        // A width of 0 means no source reported a size, because missing keys read as 0.
        return if (width == null || width == 0) {
            // Widget size not known -- fall back to spans (if all else fails)
            if (hSpan == null || hSpan < 4) Size.SMALL else Size.WIDE
        } else {
            // Wide when the widget covers at least three quarters of the screen width (in dp)
            val density = this?.resources?.displayMetrics?.density
            val screenWidth = this?.resources?.displayMetrics?.widthPixels
            if (density == null || screenWidth == null)
                Size.SMALL
            else
                if (width >= screenWidth / density / 4 * 3) Size.WIDE else Size.SMALL

        }
    }

    /**
     * Returns early on a null context or id. Otherwise data falls back to the stored JSON and then
     * to an empty ShiftInfo, so it is non-null below and the !! uses hold.
     */
    private fun update(context: Context?, widgetId: Int?) {
        if (context == null || widgetId == null) return
        if (data == null)
            State.storage.getString("widgetdata", null)?.let {
                data = ShiftInfo(JSONObject(it))
            } ?: run {
                data = ShiftInfo()
            }
        // The size comes from the options AppWidgetManager currently holds for this id, not from
        // the broadcast intent.
        val widgetSize =  context.getsize(AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId), widgetId = widgetId)
        val views = RemoteViews(
            context.packageName,
            if (widgetSize == Size.SMALL) R.layout.smartplan_widget else R.layout.smartplan_wide_widget
        )
        val nextShift = data!!.nextShift
        views.setTextViewText(R.id.widget_date, nextShift?.day)
        views.setTextViewText(R.id.widget_time_start, nextShift?.start)
        views.setTextViewText(R.id.widget_time_end, nextShift?.end)
        // Without a next shift, the date and time rows collapse and the no-shift label takes their
        // place.
        if (data?.nextShift == null) {
            views.setViewVisibility(R.id.widget_next_shift, View.INVISIBLE)
            views.setViewVisibility(R.id.widget_date, View.GONE)
            views.setViewVisibility(R.id.widget_time, View.GONE)
            views.setViewVisibility(R.id.widget_no_shift, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_next_shift, View.VISIBLE)
            views.setViewVisibility(R.id.widget_date, View.VISIBLE)
            views.setViewVisibility(R.id.widget_time, View.VISIBLE)
            views.setViewVisibility(R.id.widget_no_shift, View.INVISIBLE)
        }
        // The bottom bar is hidden only when both counts are 0 and is shown when either one is
        // non-zero.
        if (data!!.available == 0) {
            if (data!!.pending == 0) {
                views.setViewVisibility(R.id.widget_bottom_bar, View.INVISIBLE)
                views.setViewVisibility(R.id.widget_bottom_bar_shadow, View.INVISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_bottom_bar, View.VISIBLE)
                views.setViewVisibility(R.id.widget_bottom_bar_shadow, View.VISIBLE)
            }
        } else {
            views.setViewVisibility(R.id.widget_bottom_bar, View.VISIBLE)
            views.setViewVisibility(R.id.widget_bottom_bar_shadow, View.VISIBLE)
        }
        // Pending takes priority over available. Pending 2 with available 5 shows 2 with the
        // pending label. Pending 0 with available 1 shows 1 with the singular label, and available
        // 3 uses the plural label. When both are 0 the texts are left unset and the bar is hidden
        // above.
        if (data!!.pending > 0) {
            views.setTextViewText(R.id.widget_pending, data!!.pending.toString())
            views.setTextViewText(R.id.widget_pending_label, localised("pending"))
        } else {
            if (data!!.available > 0) {
                views.setTextViewText(R.id.widget_pending, data!!.available.toString())
                views.setTextViewText(R.id.widget_pending_label, localised(if (data!!.available > 1) "available_plural" else "available"))
            }
        }

        // Only the wide layout gets the coworker grid, and the small layout skips this block
        // entirely.
        if (widgetSize == Size.WIDE)
            data?.coworkers?.let {
                // The random extra, folded into the data URI built from this intent, makes each
                // service intent distinct. This way the grid is not bound to a cached adapter that
                // holds an older coworker list.
                val serviceIntent = Intent(context, WidgetService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    putExtra("random", Random().nextInt(1000000))
                    // WidgetService.ItemFactory reads this extra back as an array of string maps.
                    putExtra("coworkers", it as Serializable)
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                views.setRemoteAdapter(
                    R.id.grid, serviceIntent
                )
                // Four or more coworkers switch the grid to two columns, so 5 coworkers fill three
                // rows.
                views.setInt(R.id.grid, "setNumColumns", if (it.size >= 4) 2 else 1)
                views.setViewVisibility(R.id.widget_working_with, View.VISIBLE)
                views.setViewVisibility(R.id.grid, View.VISIBLE)
                views.setViewVisibility(R.id.widget_no_coworkers, View.INVISIBLE)
            } ?: run {
                views.setViewVisibility(R.id.widget_working_with, View.INVISIBLE)
                views.setViewVisibility(R.id.grid, View.INVISIBLE)
                views.setViewVisibility(R.id.widget_no_coworkers, View.VISIBLE)
            }

        views.setTextViewText(R.id.widget_next_shift, localised("next_shift"))
        views.setTextViewText(R.id.widget_no_shift, localised("no_next_shift"))
        views.setTextViewText(R.id.widget_working_with, localised("working_with"))
        views.setTextViewText(R.id.widget_no_coworkers, localised("no_coworkers"))
        // The widget id serves as the request code, so each widget keeps its own PendingIntent. A
        // tap opens the next shift's URL, or a URL built from the server scheme and the account
        // when there is no next shift.
        val pendingIntent = PendingIntent.getActivity(context,
            widgetId,
            Intent(Intent.ACTION_VIEW, Uri.parse(data?.nextShift?.url ?: "${State.server!!.scheme}://${State.account ?: "zalvolix.io"}")),
            PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_small_container, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_wide_container, pendingIntent)
        // Asks the grid's adapter to refresh its items, then applies the new views to this widget.
        with(AppWidgetManager.getInstance(context)) {
            notifyAppWidgetViewDataChanged(widgetId, R.id.grid)
            updateAppWidget(widgetId, views)
        }
    }
}
