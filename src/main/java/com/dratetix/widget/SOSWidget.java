/*
 * Draws an SOS alert button on home-screen widgets and sends its taps to WidgetBroadcast as a
 * WIDGET_SOS_BUTTON_CLICK broadcast that carries widget ids. The button's image and enabled state
 * come from one of two places: saved preferences during a plain update, or an explicit status
 * passed in an update broadcast. onReceive routes update broadcasts. If the broadcast has
 * WIDGET_IDS_KEY, it repaints only the listed ids through updateAppWidgetStatus; otherwise it
 * finds every placed instance and runs onUpdate.
 */
package com.dratetix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.WriteLog;
import com.dratetix.receiver.WidgetBroadcast;

public class SOSWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        WriteLog.E("WIDGET", "onUpdate");
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context.getApplicationContext(),
                    WidgetBroadcast.class);
            intent.setAction("WIDGET_SOS_BUTTON_CLICK");
            // The extra carries every id from this update, not just the widget this loop step is
            // drawing.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code i gives each loop index its own PendingIntent; FLAG_UPDATE_CURRENT puts
            // this update's widget ids into an already existing match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.layout_widget);
            // Pink is checked first, so it wins when both flags are true; with neither flag set,
            // the button falls back to blue.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISPINKSTATE", false)) {
                rv.setImageViewResource(R.id.layout_widget_imgalert,
                        R.drawable.helpme_pink);
                // Pink is the only state that disables the image, so the button does not respond
                // to taps while it is pink.
                rv.setBoolean(R.id.layout_widget_imgalert, "setEnabled", false);
            } else if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false)) {
                rv.setImageViewResource(R.id.layout_widget_imgalert,
                        R.drawable.helpme_green);
                rv.setBoolean(R.id.layout_widget_imgalert, "setEnabled", true);
            } else {
                rv.setImageViewResource(R.id.layout_widget_imgalert,
                        R.drawable.helpme_blue);
                rv.setBoolean(R.id.layout_widget_imgalert, "setEnabled", true);
            }
            rv.setOnClickPendingIntent(R.id.layout_widget_imgalert,
                    pendingIntent);
            // Each call sends a complete RemoteViews, which replaces whatever that widget was
            // showing before.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {

    }

    /**
     * This override does not call super, so the framework's own dispatch to onEnabled, onDisabled
     * and similar callbacks does not run. Only onUpdate is reached, and only through the path
     * below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any action other than a widget update is ignored here.
        if (intent.getAction().equalsIgnoreCase(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            if (intent.hasExtra("WIDGET_IDS_KEY")) {
                int[] ids = intent.getExtras().getIntArray(
                        "WIDGET_IDS_KEY");
                // A broadcast that has ids but no status is drawn as blue.
                int buttonState = intent.getExtras().getInt(
                        "WIDGET_BUTTON_STATUS_KEY", Const.BLUE_BUTTON);
                WriteLog.E(SOSWidget.class.getSimpleName(), buttonState + "");
                updateAppWidgetStatus(context, buttonState, ids);
            } else {
                AppWidgetManager man = AppWidgetManager.getInstance(context);
                // Gathers every instance of this provider; if none are placed, the array is empty
                // and onUpdate draws nothing.
                int[] ids = man.getAppWidgetIds(new ComponentName(context,
                        SOSWidget.class));
                this.onUpdate(context, AppWidgetManager.getInstance(context),
                        ids);
            }

        }
    }

    // Button status: 1 = blue, 4 = pink (disabled), 3 = green
    private void updateAppWidgetStatus(Context context, int buttonStatus, int[] appWidgetIds) {
        WriteLog.E("WIDGET", "updateAppWidgetStatus");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A null or empty id list leaves every widget unchanged.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
                // A status that matches none of the three constants keeps the layout's default
                // image, but the click intent is still attached.
                if (buttonStatus == Const.BLUE_BUTTON) {
                    remoteViews.setImageViewResource(R.id.layout_widget_imgalert, R.drawable.helpme_blue);
                    remoteViews.setBoolean(R.id.layout_widget_imgalert, "setEnabled", true);
                } else if (buttonStatus == Const.PINK_BUTTON) {
                    remoteViews.setImageViewResource(R.id.layout_widget_imgalert, R.drawable.helpme_pink);
                    remoteViews.setBoolean(R.id.layout_widget_imgalert, "setEnabled", false);
                } else if (buttonStatus == Const.GREEN_BUTTON) {
                    remoteViews.setImageViewResource(R.id.layout_widget_imgalert, R.drawable.helpme_green);
                    remoteViews.setBoolean(R.id.layout_widget_imgalert, "setEnabled", true);
                }
                Intent intent = new Intent(context, WidgetBroadcast.class);
                intent.setAction("WIDGET_SOS_BUTTON_CLICK");
                // The click extra lists every placed instance, not just the ids passed in.
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SOSWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                // Request code 0 matches the PendingIntent that onUpdate makes for its first
                // index, so this call replaces that intent's extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.layout_widget_imgalert,
                        pendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }
    }
}
