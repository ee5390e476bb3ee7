/*
 * Runs a home-screen app widget that shows three money amounts for a configured period, point and
 * seller: a total and its two parts. onUpdate keeps only the requested ids that the
 * AppWidgetManager still holds for this provider, and starts one thread per id that runs
 * updateWidget. updateWidget pushes the layout up to three times: first empty with progress shown,
 * then with the caption, then with the amounts or the error state and with the settings and
 * refresh buttons bound. Those buttons send broadcasts back to this provider, and onReceive turns
 * them into either opening ConsumptionConfigureActivity or a new onUpdate for one id.
 */
package pro.renbevia.widgets;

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
import pro.renbevia.widgets.configure.ConsumptionConfigureActivity;
import pro.renbevia.widgets.model.Widget;
import pro.renbevia.widgets.model.statistic.Statistic;

public class ConsumptionWidget extends AppWidgetProvider {

    /**
     * Value stored under EXTRA_WIDGET in this provider's button intents; onReceive acts only on
     * broadcasts whose value equals it.
     */
    public static final String WIDGET = "consumption_widget";
    /**
     * The other widget providers use this same key string and put their own WIDGET value under it.
     */
    public static final String EXTRA_WIDGET = "example.demo.android.crosswalkdemo.widgets.widget";

    /**
     * Sent as false when the settings button opens the configuration screen for a widget that is
     * already placed.
     */
    private static final String EXTRA_IS_CREATE = "is_create";
    /**
     * Custom action for the settings button, handled in the first case of onReceive.
     */
    private static final String ACTION_WIDGET_SETTINGS = "example.demo.android.crosswalkdemo.widgets.action_widget_settings";

    /**
     * Status names understood by setStatus; any other string leaves visibility unchanged.
     */
    private static final String PROGRESS = "PROGRESS";
    private static final String ERROR = "ERROR";
    private static final String OK = "OK";

    Logger log = LoggerFactory.getLogger(ConsumptionWidget.class);

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Stored settings are removed per id, so loadWidgetPref no longer finds them for that id.
        for (int widgetId : appWidgetIds) {
            log.info("onDeleted");
            log.info(String.valueOf(widgetId));

            ConsumptionConfigureActivity.deleteWidgetPref(context, widgetId);
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Ids currently bound to this provider; a refresh broadcast for a widget that was already
        // removed is skipped by the check below.
        int[] allWidgetsId = appWidgetManager.getAppWidgetIds(new ComponentName(context, ConsumptionWidget.class));

        for (final int anAppWidgetId : appWidgetIds) {
            if (contains(allWidgetsId, anAppWidgetId)) {
                log.info("onUpdate");
                log.info(String.valueOf(anAppWidgetId));

                // One thread per id, so getStatistic, which returns its result synchronously, does
                // not run on the thread that delivers the broadcast; the final parameters are
                // captured by the Runnable.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateWidget(context, appWidgetManager, anAppWidgetId);
                    }
                }).start();

            }
        }
    }

    /**
     * Linear search; an empty array gives false.
     */
    private boolean contains(int[] appWidgetIds, int anAppWidgetId) {
        boolean contains = false;
        for (int appWidgetId : appWidgetIds) {
            if (appWidgetId == anAppWidgetId) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Builds one RemoteViews and pushes it several times as it fills in, so the user sees progress
     * first and the finished widget last.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.general_consuption);
        // Clears the amounts so old values are not shown next to the progress indicators; on error
        // they stay empty.
        updateViews.setTextViewText(R.id.consumption, "");
        updateViews.setTextViewText(R.id.by_product, "");
        updateViews.setTextViewText(R.id.from_cash_desk, "");

        setStatus(updateViews, PROGRESS);

        // First push: progress state before the settings are loaded and the request is made.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);

        // Null when no settings are stored for this id; the caption then keeps whatever the layout
        // holds, and the null widget is still handed to StatisticRequest.
        Widget widget = ConsumptionConfigureActivity.loadWidgetPref(context, appWidgetId);
        if (widget != null) {
            String statTime = widget.getPeriodTitle() + " | ";
            // An empty title is shown as the R.string.all text; for period "Week", point "" and
            // seller "S1" the caption is "Week | " + that text + " | S1".
            String point = widget.getPointTitle().equals("")?context.getString(R.string.all):widget.getPointTitle();
            String sellers = widget.getSellerTitle().equals("")?context.getString(R.string.all):widget.getSellerTitle();

            updateViews.setTextViewText(R.id.info, statTime + point + " | " + sellers);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }

        StatisticRequest statisticRequest = new StatisticRequest(context, widget, appWidgetId);
        Statistic statistic = statisticRequest.getStatistic();

        if (statistic != null) {
            // Without a currency icon the amounts end in a bare trailing space.
            String currency = (statistic.valutaicon != null)?statistic.valutaicon:"";

            // Total is cash plus ing: rashod_cash 12.5 and rashod_ing 7.25 give "19.75" followed
            // by the currency, and the default locale decides the decimal mark, so some locales
            // show "19,75".
            updateViews.setTextViewText(R.id.consumption, String.format(Locale.getDefault(), "%.2f", (statistic.rashod_cash + statistic.rashod_ing))
                    + " " + currency);
            updateViews.setTextViewText(R.id.by_product, String.format(Locale.getDefault(), "%.2f", (statistic.rashod_ing))
                    + " " + currency);
            updateViews.setTextViewText(R.id.from_cash_desk, String.format(Locale.getDefault(), "%.2f", (statistic.rashod_cash))
                    + " " + currency);

            // Time of this successful refresh in the device's local time, as "HH:mm"; setStatus
            // shows it only in the OK state.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Calendar curCal = Calendar.getInstance();

            updateViews.setTextViewText(R.id.last_update, formatter.format(curCal.getTime()));

            setStatus(updateViews, OK);
        } else {
            // Error state keeps the amounts empty and hides the last-update time.
            setStatus(updateViews, ERROR);
        }

        // actions; the widget id is the request code so each widget keeps its own pending intents
        Intent widgetSettingsIntent = new Intent(context, ConsumptionWidget.class);
        // This action routes a tap back into onReceive's settings case.
        widgetSettingsIntent.setAction(ACTION_WIDGET_SETTINGS);
        // Both extras are required by isExtrasValid in onReceive; without them the tap does
        // nothing.
        widgetSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetSettingsIntent.putExtra(EXTRA_WIDGET, WIDGET);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code; settings and refresh share the code but differ in action, so they stay
        // separate pending intents.
        PendingIntent pendingSettingsIntent = PendingIntent.getBroadcast(context,
                appWidgetId, widgetSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.settings, pendingSettingsIntent);

        Intent refreshIntent = new Intent(context, ConsumptionWidget.class);
        // Reuses the system update action, so the tap reaches onReceive's update case and from
        // there onUpdate for just this id.
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshIntent.putExtra(EXTRA_WIDGET, WIDGET);

        PendingIntent pendingRefreshIntent = PendingIntent.getBroadcast(context,
                appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.refresh, pendingRefreshIntent);

        // Final push with amounts, status and buttons; the buttons are bound only here, after the
        // request returns.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // System update broadcasts are turned into onUpdate calls by the superclass from their id
        // array; they carry no EXTRA_WIDGET, so isExtrasValid rejects them below and they are not
        // updated twice.
        super.onReceive(context, intent);

        log.info("onReceive");
        log.info(intent.getAction());

        // Read before the switch; it is used only after isExtrasValid has confirmed it is not
        // null.
        Bundle extras = intent.getExtras();

        switch (intent.getAction()) {
            case ACTION_WIDGET_SETTINGS:
                log.info("ACTION_WIDGET_SETTINGS");

                if (isExtrasValid(intent, new String[]{AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET})) {
                    // Falls back to INVALID_APPWIDGET_ID, which the check below rejects.
                    int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Object mWidgetName = extras.get(EXTRA_WIDGET);

                    // equals is called on the stored Object, so the stored value must be a String
                    // equal to WIDGET to match.
                    if (mWidgetName.equals(WIDGET) && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent configIntent = new Intent(context, ConsumptionConfigureActivity.class);
                        // NEW_TASK is needed to start an activity from a broadcast receiver's
                        // context rather than from an activity.
                        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        configIntent.putExtra(EXTRA_IS_CREATE, false);
                        context.startActivity(configIntent);

                    }
                }
                break;

            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                log.info("ACTION_APPWIDGET_UPDATE");

                if (isExtrasValid(intent, new String[]{AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET})) {
                    int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Object mWidgetName = extras.get(EXTRA_WIDGET);

                    if (mWidgetName.equals(WIDGET) && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                        log.info("onReceive updating");
                        log.info(String.valueOf(mAppWidgetId));
                        // Goes through onUpdate, so the id is checked against the bound ids again
                        // and the work runs on a new thread.
                        onUpdate(context, widgetManager, new int[]{mAppWidgetId});
                    }
                }
                break;
        }
    }

    /**
     * Returns false when the intent has no extras, when any listed name is missing from it, or
     * when the list holds a null name; otherwise true, including for an empty list.
     */
    private boolean isExtrasValid(Intent intent, String[] extraNames) {
        if (intent.getExtras() == null)
            return false;

        for (String extraName : extraNames) {
            if (!intent.hasExtra(extraName)) {
                return false;
            }
        }
        for (String extraName : extraNames) {
            if (extraName == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows either the three progress views, the three error views, or the last-update time,
     * hiding the others; unknown status strings change nothing.
     */
    private void setStatus(RemoteViews updateViews, String status) {
        switch (status) {
            case PROGRESS:
                updateViews.setViewVisibility(R.id.error1, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.error2, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.error3, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.progress1, View.VISIBLE);
                updateViews.setViewVisibility(R.id.progress2, View.VISIBLE);
                updateViews.setViewVisibility(R.id.progress3, View.VISIBLE);
                updateViews.setViewVisibility(R.id.last_update, View.INVISIBLE);
                break;
            case ERROR:
                updateViews.setViewVisibility(R.id.error1, View.VISIBLE);
                updateViews.setViewVisibility(R.id.error2, View.VISIBLE);
                updateViews.setViewVisibility(R.id.error3, View.VISIBLE);
                updateViews.setViewVisibility(R.id.progress1, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.progress2, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.progress3, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.last_update, View.INVISIBLE);
                break;
            case OK:
                updateViews.setViewVisibility(R.id.error1, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.error2, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.error3, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.progress1, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.progress2, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.progress3, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.last_update, View.VISIBLE);
                break;
        }
    }
}
