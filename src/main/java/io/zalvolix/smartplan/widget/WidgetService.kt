/*
 * Supplies the wide widget's coworker grid. The system binds WidgetService, which creates an
 * ItemFactory from the intent built in SmartplanWidget.update. The factory reads the coworker list
 * from that intent once, at construction. It turns each entry into a grid cell with a name,
 * initials and an avatar downloaded when the cell is built.
 */
package io.zalvolix.smartplan.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import io.zalvolix.smartplan.R
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        // The intent must be non-null. Each bind creates a factory around that intent's own
        // coworker list.
        return ItemFactory(this.applicationContext, intent!!)
    }

    // Using the RemoteViewsFactory
    class ItemFactory(private val context: Context, intent: Intent) : RemoteViewsFactory {
        private val widgetId: Int = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        /**
         * Each entry is a string map, and the cells read its name, initials and avatar keys.
         */
        private val data = intent.getSerializableExtra("coworkers") as Array<HashMap<String, String>>

        override fun onCreate() {}
        override fun onDestroy() {}
        override fun getCount(): Int {
            return data.size
        }

        override fun getViewAt(position: Int): RemoteViews {
            val item = data[position]
            val views = RemoteViews(context.packageName, R.layout.smartplan_widget_grid_item)
            views.setTextViewText(R.id.colleague_name, item["name"])
            views.setTextViewText(R.id.colleague_initials, item["initials"])
            // A blank avatar entry skips the download and leaves no image. Any other value is
            // treated as a URL and fetched synchronously while the cell is built.
            val bitmap = if (item["avatar"] != "") mLoad(item["avatar"]!!) else null
            views.setImageViewBitmap(R.id.colleague_pic, bitmap)
            return views
        }

        override fun getLoadingView(): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.smartplan_widget_grid_item)
            views.setTextViewText(R.id.colleague_initials, "...")
            views.setTextViewText(R.id.colleague_name, ".....")
            return views
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        /**
         * Ids equal positions, which hasStableIds reports as stable.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Does nothing, so the list stays the one captured at construction and a new list arrives
         * only through a new intent.
         */
        override fun onDataSetChanged() {}

        /**
         * Returns null when the connection or read throws an IOException, or when the response
         * does not decode as an image.
         */
        private fun mLoad(string: String): Bitmap? {
            val url = URL(string)
            var bitmap: Bitmap? = null
            try {
                // The stream is closed and the connection let go once the image is read
                bitmap = (url.openConnection() as HttpURLConnection).run {
                    connect()

                    try { inputStream.use { BitmapFactory.decodeStream(BufferedInputStream(it)) } } finally { disconnect() }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bitmap
        };
    }
}
