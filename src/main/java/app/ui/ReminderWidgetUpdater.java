/*
 * Fills a home-screen widget with reminder rows. rowsForHeight turns a widget height into a row
 * count. The caller passes that count and the already-styled reminder strings to updateWidget,
 * which rebuilds the whole layout. It clears the row container and adds one row view per slot.
 * Each row then gets a reminder, a blank, or, in the last slot, an overflow count. Finally it
 * attaches a tap intent and pushes the views to AppWidgetManager.
 */
package app.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.qualefen.noname.howmm.HowmmMain;
import jp.qualefen.noname.howmm.R;

/** リマインダーリストを表示するウィジェットを更新する。 */
public final class ReminderWidgetUpdater {
    /** ウィジェットの高さから表示できる行数を求める。高さは70刻みで数え、最小は2単位とする。 */
    private static final int computeRowCount(int minHeight) {
        int count;
        // The loop finds the smallest count, starting at 2, with count * 70 - 30 >= minHeight. A
        // height of 110 gives count 2 and 4 rows; a height of 180 gives count 3 and 9 rows. Each
        // further 70 adds 5 rows.
        for (count = 2; count * 70 - 30 < minHeight; count++) {}

        return count * 5 - 6;
    }

    /** 入力された高さで表示できるリマインダーの行数を求める。 */
    public static int rowsForHeight(int minHeight) { return computeRowCount(minHeight); }

    /**
     * リマインダーの内容に従ってウィジェットの見た目を構成し、更新する。
     *
     * @param context コンテキスト
     * @param appWidgetManager ウィジェットの管理者
     * @param appWidgetId ウィジェットのID
     * @param size 表示する行数
     * @param reminder リマインダーの文字列表現のリスト
     */
    private static void buildViews(
            Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            int size, List<? extends SpannableString> reminder) {
        /* リマインダーが行数に収まらない場合、最後の行は「もっと表示」の行にする。 */
        boolean hasMoreRow = size < reminder.size();
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_reminders);

        List<RemoteViews> rows;
        if (hasMoreRow) {
            // size must be at least 1 here; size 0 with any reminders gives capacity -1, and
            // ArrayList throws IllegalArgumentException.
            int count = size - 1;
            ArrayList<RemoteViews> list = new ArrayList<>(count);
            for (int k = 0; k < count; k++) {
                list.add(new RemoteViews(
                        context.getPackageName(),
                        R.layout.appwidget_reminders_row));
            }
            // When there is an overflow, the last slot uses a separate layout, so the list always
            // holds exactly size rows.
            list.add(new RemoteViews(
                    context.getPackageName(),
                    R.layout.appwidget_reminders_row_last));
            rows = list;
        } else {
            ArrayList<RemoteViews> list = new ArrayList<>(size);
            for (int k = 0; k < size; k++) {
                list.add(new RemoteViews(
                        context.getPackageName(),
                        R.layout.appwidget_reminders_row));
            }
            rows = list;
        }
        /* 再描画する場合は既存のアイテムを一度すべて削除し、入力に従い設定し直す。 */
        views.removeAllViews(R.id.linearLayout);
        // The rows are added in list order. The fill loop walks the same list, so text lands in
        // the matching on-screen row.
        rows.forEach(v -> views.addView(R.id.linearLayout, v));

        int i = 0;
        Iterator<RemoteViews> iter = rows.iterator();
        while (iter.hasNext()) {
            RemoteViews row = iter.next();
            if (i < reminder.size()) {
                // With size 4 and 10 reminders, rows 0–2 show reminders and the last row shows 10
                // - 4 + 1 = 7, the count not shown.
                if ((i == rows.size() - 1) && hasMoreRow) {
                    /* 表示しきれない件数を最後の行に出す。 */
                    row.setTextViewText(R.id.textView, context.getString(
                            R.string.label_widget_more,
                            reminder.size() - rows.size() + 1));
                } else {
                    row.setTextViewText(R.id.textView, reminder.get(i));
                }
            } else {
                // This is reached only when there are more slots than reminders; the extra rows
                // are blanked so no old text stays.
                row.setTextViewText(R.id.textView, "");
            }
            i++;
        }

        Intent intent = new Intent(context, HowmmMain.class);
        // FLAG_IMMUTABLE is added where the platform has it. With request code 0 and
        // FLAG_UPDATE_CURRENT, repeated updates reuse and refresh one PendingIntent.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, flag);
        // The click goes on the row container, so tapping any row opens the same activity.
        views.setOnClickPendingIntent(R.id.linearLayout, pending);

        // This replaces the widget's whole view tree for this ID with the one built above.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * ウィジェット全体を再描画する。
     *
     * @param context コンテキスト
     * @param appWidgetManager ウィジェットの管理者
     * @param appWidgetId ウィジェットのID
     * @param size 表示する行数
     * @param reminder リマインダーの文字列表現のリスト
     */
    public static void updateWidget(
            Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            int size, List<? extends SpannableString> reminder) {
        // All work, including the tap intent, happens in buildViews on every call.
        buildViews(context, appWidgetManager, appWidgetId, size, reminder);
    }
}
