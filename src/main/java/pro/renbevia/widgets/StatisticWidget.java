/*
 * Runs a home-screen app widget that fills the checks, average_check and in_stock views from a
 * statistics request for the period, point and seller saved for each widget. onUpdate refreshes
 * each requested id that is still bound to this provider, each on its own background thread. The
 * refresh in updateWidget shows the progress state, fetches the figures through StatisticRequest,
 * then switches to the OK or error state. Each refresh also rebuilds two click targets whose
 * broadcasts return to onReceive: one opens the configure activity, the other reruns onUpdate for
 * that single id. Deleting a widget removes its saved settings.
 */
package pro.renbevia.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.widgets.classes.StatisticRequest;
import pro.renbevia.widgets.configure.StatisticConfigureActivity;
import pro.renbevia.widgets.model.Widget;
import pro.renbevia.widgets.model.statistic.Statistic;

/**
 * Implementation of App Widget functionality.
 */
public class StatisticWidget extends AppWidgetProvider {
    /**
     * Marker value put under EXTRA_WIDGET in both click intents; onReceive acts only when that
     * extra equals it.
     */
    public static final String WIDGET = "statistic_widget";
    public static final String EXTRA_WIDGET = "org.example.android.crosswalkdemo.widgets.widget";
    /**
     * Custom broadcast action sent by the settings button and handled only by the switch in
     * onReceive.
     */
    private static final String ACTION_WIDGET_SETTINGS = "org.example.android.crosswalkdemo.widgets.action_widget_settings";
    private static final String EXTRA_IS_CREATE = "is_create";
    static Logger log = LoggerFactory.getLogger(StatisticWidget.class);
    /**
     * Status keys understood by setStatus; any other string leaves every view unchanged.
     */
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private static final String PROGRESS = "PROGRESS";


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Each removed id's stored settings are deleted; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            log.info("onDeleted");
            log.info(String.valueOf(appWidgetId));
            StatisticConfigureActivity.deleteWidgetPref(context, appWidgetId);
        }

    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Ids currently bound to this provider; a requested id missing from this list is skipped
        // rather than refreshed.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, StatisticWidget.class));
        for (final int appWidgetId : appWidgetIds) {
            if (contains(allWidgetIds, appWidgetId)) {
                log.info("onUpdate");
                log.info(String.valueOf(appWidgetId));
                // One thread per id, because updateWidget waits for the statistics request;
                // nothing limits how many of these threads run at once.
                new Thread(new Runnable() {
                    public void run() {
                        updateWidget(context, appWidgetManager, appWidgetId);
                    }
                }).start();
            }
        }
    }

    /**
     * Linear search that stops at the first match; an empty array gives false.
     */
    private boolean contains(final int[] appWidgetIds, final int appWidgetId) {
        boolean result = false;
        for (int element : appWidgetIds) {
            if (element == appWidgetId) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Pushes the views up to three times: the progress state first, then the info line once
     * settings load, then the figures or error state together with both click handlers.
     */
    @SuppressLint("SimpleDateFormat")
    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.general_statistics);
        // The three figure views start empty while the request is in progress.
        remoteViews.setTextViewText(R.id.checks, "");
        remoteViews.setTextViewText(R.id.average_check, "");
        remoteViews.setTextViewText(R.id.in_stock, "");

        setStatus(remoteViews, PROGRESS);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        // Null when nothing is stored for this id; the info line is then not set, but the request
        // still runs with the null settings.
        Widget widget = StatisticConfigureActivity.loadWidgetPref(context, appWidgetId);
        if (widget != null) {
            // Info line is period | point | seller, with R.string.all used for an empty point or
            // seller title, e.g. period Today, empty point and seller X give "Today | <all> | X".
            String info = widget.getPeriodTitle() + " | ";
            info = info +
                    ((!widget.getPointTitle().equals("")) ? widget.getPointTitle() : context.getString(R.string.all)) + " | ";
            info = info +
                    ((!widget.getSellerTitle().equals("")) ? widget.getSellerTitle() : context.getString(R.string.all));
            remoteViews.setTextViewText(R.id.info, info);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // Synchronous call on this worker thread; a null result leads to the error state.
        Statistic statistic = new StatisticRequest(context, widget, appWidgetId).getStatistic();

        if (statistic != null) {
            // Without a currency icon the suffix is empty, leaving a trailing space after the
            // number.
            String valutaIcon = "";
            if (statistic.valutaicon != null)
                valutaIcon = statistic.valutaicon;

            remoteViews.setTextViewText(R.id.checks, String.valueOf(statistic.check) + " " + context.getResources().getString(R.string.pcs));
            // Two decimals in the default locale, so an average of 1234.5 shows as 1234.50, or
            // 1234,50 where the locale uses a decimal comma.
            remoteViews.setTextViewText(R.id.average_check, String.format(Locale.getDefault(), "%.2f", statistic.average) + " " + valutaIcon);
            remoteViews.setTextViewText(R.id.in_stock, String.format(Locale.getDefault(), "%.2f", statistic.skladsumm) + " " + valutaIcon);

            // Time of this successful refresh, e.g. 09:05; setStatus hides it in the progress and
            // error states.
            remoteViews.setTextViewText(R.id.last_update, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime()));

            setStatus(remoteViews, OK);
        } else {
            setStatus(remoteViews, ERROR);
        }


        // Settings button: an explicit broadcast back to this provider carrying the widget id and
        // the marker extra that onReceive checks.
        Intent configureIntent = new Intent(context, StatisticWidget.class);
        configureIntent.setAction(ACTION_WIDGET_SETTINGS);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configureIntent.putExtra(EXTRA_WIDGET, WIDGET);

        // the widget id as request code keeps each widget's pending intent separate
        PendingIntent configurePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.settings, configurePendingIntent);

        // Refresh uses the standard update action but carries one EXTRA_APPWIDGET_ID instead of an
        // id array, so the switch in onReceive handles it, not the base class dispatch.
        Intent updateIntent = new Intent(context, StatisticWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra(EXTRA_WIDGET, WIDGET);

        // Same request code as the settings intent, but the different action keeps the two pending
        // intents apart; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.refresh, updatePendingIntent);

        // Only this last push attaches the click handlers, so the buttons act only once a refresh
        // reaches this point.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still routes the standard widget broadcasts, such as an update carrying
        // an id array, to onUpdate and onDeleted.
        super.onReceive(context, intent);
        log.info("onReceive");
        log.info(intent.getAction());
        Bundle extras = intent.getExtras();

        // Both branches need the id and marker extras; the getInt default of 0 equals
        // INVALID_APPWIDGET_ID, so a missing or invalid id fails the same check.
        switch (intent.getAction()) {
            case ACTION_WIDGET_SETTINGS: {
                log.info("ACTION_WIDGET_SETTINGS");
                if (isExtrasValid(intent, new String[]{AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET})) {
                    final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (extras.get(EXTRA_WIDGET).equals(WIDGET) && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent intentActivity = new Intent(context, StatisticConfigureActivity.class);
                        // A broadcast receiver's context has no task, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK.
                        intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // Passed as false when opened from the settings button of an existing
                        // widget.
                        intentActivity.putExtra(EXTRA_IS_CREATE, false);
                        context.startActivity(intentActivity);
                    }
                }
                break;
            }
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {
                log.info("ACTION_APPWIDGET_UPDATE");
                if (isExtrasValid(intent, new String[]{AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET})) {
                    final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (extras.get(EXTRA_WIDGET).equals(WIDGET) && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        log.info("onReceive updating");
                        log.info(String.valueOf(appWidgetId));
                        // Reruns the normal update path for this one id, which skips it if it is
                        // no longer bound.
                        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
                    }
                }
                break;
            }
        }
    }

    /**
     * True only when the intent has an extras bundle holding every listed key; an empty key array
     * passes whenever a bundle exists.
     */
    private boolean isExtrasValid(Intent intent, String[] extrasKeys) {
        String[] keys = extrasKeys;
        if (intent.getExtras() == null) return false;
        for (String key : keys) {
            if (!intent.hasExtra(key)) return false;
        }
        for (String key : keys) {
            if (key == null) return false;
        }
        return true;
    }

    /**
     * Toggles the three error views, the three progress views and the last-update time so that one
     * state shows; the time is visible only for OK.
     */
    private void setStatus(RemoteViews remoteViews, String status) {
        switch (status) {
            case OK:
                remoteViews.setViewVisibility(R.id.error1, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.error2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.error3, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.progress1, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progress2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progress3, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.last_update, View.VISIBLE);
                break;
            case ERROR:
                remoteViews.setViewVisibility(R.id.error1, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.error2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.error3, View.VISIBLE);

                remoteViews.setViewVisibility(R.id.progress1, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progress2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progress3, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.last_update, View.INVISIBLE);
                break;
            case PROGRESS:
                remoteViews.setViewVisibility(R.id.error1, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.error2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.error3, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.progress1, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress3, View.VISIBLE);

                remoteViews.setViewVisibility(R.id.last_update, View.INVISIBLE);
                break;

        }
    }

}
