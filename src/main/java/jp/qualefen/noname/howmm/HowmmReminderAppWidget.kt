/*
 * Keeps a home-screen reminder widget filled with styled reminder rows, with the row count fitted
 * to each widget's minimum height. There are two paths in. Update and resize events grep reminders
 * from the data directory inside a main-thread coroutine. A broadcast carrying "text,type,number"
 * strings restyles them and pushes the result to every instance of this provider at once. Both
 * paths end in ReminderWidgetUpdater.updateWidget.
 */
package jp.qualefen.noname.howmm

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.util.Log

import app.ui.DatabaseHolder
import app.ui.MarkdownRenderer
import app.ui.Reminder
import app.ui.ReminderWidgetUpdater
import app.ui.grepReminders

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File

internal class HowmmReminderAppWidget : AppWidgetProvider() {
    /**
     * Shared by every launch in this receiver and cancelled in onDisabled, which Android calls
     * when the last widget instance is removed.
     */
    private val scope = MainScope()

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        scope.launch(Dispatchers.Main) {
            var count = 0
            val datadir = File(DatabaseHolder.getDatabase().rootDir)

            // データディレクトリが読めるようになるまで待ち続ける
            while (!datadir.canRead()) {
                Log.i("Howmm", "waiting for the data dir ... $count")
                // Polls every three seconds with no upper limit.
                delay(3000)

                // From the tenth failed check onward, about thirty seconds in, an error is logged
                // on each further loop, but waiting continues.
                if (++count > 9) {
                    Log.e("Howmm", "unable to read the data dir!")
                }
            }

            // A note without a reminder becomes an empty span, so the list keeps one entry per
            // grepped note.
            val noteList =
                grepReminders(context).map { note ->
                    note.reminder?.let {
                        MarkdownRenderer.INSTANCE.styleTypeSpan(note.text, it.type, it.priority)
                    } ?: SpannableString("")
                }

            // The minimum height from the new options decides how many rows are shown.
            ReminderWidgetUpdater.updateWidget(
                context,
                appWidgetManager,
                appWidgetId,
                ReminderWidgetUpdater.rowsForHeight(
                    newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                ),
                noteList,
            )
        }
    }

    override fun onDisabled(context: Context) {
        scope.cancel()
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        if (intent.action == "jp.qualefen.noname.howmm.HowmmAppWidget.ACTION_HOWMM_WIDGET_SENDDATA") {
            // A missing extra gives an empty list, and the widgets are still updated with it.
            val listIn = intent.getStringArrayExtra("jp.qualefen.noname.howmm.HowmmAppWidget.EXTRA_HOWMM_WIDGET_SENDDATA")

            // 各要素は「テキスト,種別,数値」のカンマ区切り
            val noteList =
                listIn?.mapNotNull {
                    // Text that contains a comma yields more than three fields and is dropped; for
                    // example "a,b,X,1" splits into four.
                    val fields = it.split(",")

                    when (fields.size != 3) {
                        true -> {
                            Log.e("Howmm", "widget doUpdate(): Broken data")
                            null
                        }

                        else -> {
                            // The type must match an enum name exactly, including case.
                            val type = Reminder.ReminderType.values().firstOrNull { t -> t.name == fields[1] }
                            val value = fields[2].toIntOrNull()

                            if (type == null || value == null) {
                                Log.e("Howmm", "widget doUpdate(): Broken data")
                                null
                            } else {
                                MarkdownRenderer.INSTANCE.styleTypeSpan(fields[0], type, value)
                            }
                        }
                    }
                } ?: listOf()

            val appWidgetManager = AppWidgetManager.getInstance(context)

            // Every instance of this provider gets the same list, but each uses its own minimum
            // height for the row count.
            appWidgetManager
                .getAppWidgetIds(
                    ComponentName(context, HowmmReminderAppWidget::class.java.name),
                ).forEach { appWidgetId ->

                    val minHeight =
                        appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                        )

                    ReminderWidgetUpdater.updateWidget(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        ReminderWidgetUpdater.rowsForHeight(minHeight),
                        noteList,
                    )
                }
        }

        // Called for every action, so standard widget broadcasts still reach onUpdate and the
        // other callbacks.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // 全ウィジェットを更新する
        appWidgetIds.forEach { id ->
            onAppWidgetOptionsChanged(
                context,
                appWidgetManager,
                id,
                appWidgetManager.getAppWidgetOptions(id),
            )
        }
    }
}
