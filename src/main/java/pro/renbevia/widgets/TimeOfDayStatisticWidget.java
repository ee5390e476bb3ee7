/*
 * Runs a home-screen app widget that draws two series, one point per hour from 0 to 23, as a line
 * graph. onUpdate refreshes each requested id that is still bound to this provider on a background
 * thread. That thread shows the progress state and fetches the statistics through
 * StatisticRequest, then posts graph drawing and the final push to the main thread. The graph is a
 * GraphView built off-screen, sized by hand, snapshotted to a bitmap and set into the widget's
 * image view. Settings and refresh buttons send broadcasts back to onReceive, and deleting a
 * widget removes its saved settings.
 */
package pro.renbevia.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.widgets.classes.StatisticRequest;
import pro.renbevia.widgets.configure.TimeOfDayConfigureActivity;
import pro.renbevia.widgets.model.Widget;
import pro.renbevia.widgets.model.statistic.Statistic;
import pro.renbevia.widgets.model.statistic.day.Time;

/**
 * Implementation of App Widget functionality.
 */
public class TimeOfDayStatisticWidget extends AppWidgetProvider {
    private static final String TAG = "TimeOfDayWidget";

    /**
     * Marker carried in the EXTRA_WIDGET extra of both click intents; onReceive acts only on
     * intents where it matches.
     */
    public static final String WIDGET = "time_of_day_widget";
    /**
     * This extra key and the settings action share one string; actions and extras keys are looked
     * up separately, so the two do not clash.
     */
    public static final String EXTRA_WIDGET = "widget_settings";
    private static final String ACTION_WIDGET_SETTINGS = "widget_settings";
    private static final String EXTRA_IS_CREATE = "is_create";

    /**
     * Instance field, so the logger is looked up again for each provider object.
     */
    Logger log = LoggerFactory.getLogger(TimeOfDayStatisticWidget.class);

    /**
     * Status keys understood by setStatus; any other string changes no view.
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
            TimeOfDayConfigureActivity.deleteWidgetPref(context, appWidgetId);
        }
    }


    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Ids currently bound to this provider; requested ids missing from it are skipped.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TimeOfDayStatisticWidget.class));
        for (final int appWidgetId : appWidgetIds) {
            if (contains(allWidgetIds, appWidgetId)) {
                log.info("onUpdate");
                log.info(String.valueOf(appWidgetId));
                // One thread per id, since updateWidget waits for the statistics request before
                // drawing.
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
     * Integer column count: subtract 30, then divide by 70, e.g. 400 gives 370 / 70 = 5; widths
     * from 30 to 99 give 0.
     */
    private static int getColsNum(int columnWidth) {
        return (columnWidth - 30) / 70;
    }

    /**
     * Called on a worker thread: pushes the progress state, loads settings and waits for the
     * statistics. All view work after that runs in a Runnable on the main looper.
     */
    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.report_by_time_widget);

        setStatus(remoteViews, PROGRESS);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        // Null when no settings are stored for this id; it is passed on to the request unchanged.
        Widget widget = TimeOfDayConfigureActivity.loadWidgetPref(context, appWidgetId);

        Statistic statistic = new StatisticRequest(context, widget, appWidgetId).getStatistic();

        // GraphView is an Android view, so it is created and drawn on the main thread; the
        // statistic fetched on the worker thread is read there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Needs both the statistics and their per-hour data; if either is missing, the
                // error state shows instead.
                if (statistic != null && statistic.time != null) {
                    Time time = statistic.time;

                    GraphView graph = new GraphView(context);

                    // density converts dp and scaledDensity converts sp into pixels for the sizes
                    // below.
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    float densityMultiplier = displayMetrics.density;
                    float scaledPx = displayMetrics.scaledDensity;

                    // Width is 360 dp and height is 240 dp minus 14 sp, 12 sp and 4 dp; at density
                    // 2 and scaled density 2 that is 720 px by 480 - (28 + 24 + 8) = 420 px, with
                    // fractions cut by the int cast.
                    int widthPx = (int) (360 * densityMultiplier);
                    int heightPx = (int) (240 * densityMultiplier - (14 * scaledPx + 12 * scaledPx + 4 * densityMultiplier));

                    // The view is never attached to a window, so it is measured and laid out by
                    // hand; without this it would have zero size and nothing for takeSnapshot to
                    // draw.
                    graph.measure(widthPx, heightPx);
                    graph.layout(0, 0, widthPx, heightPx);
                    graph.setMinimumWidth(widthPx);
                    graph.setMinimumHeight(heightPx);


                    // Red series: the cenaout value of each hour field h0 to h23, placed at x 0 to
                    // 23.
                    LineGraphSeries series = new LineGraphSeries(new DataPoint[]{
                            new DataPoint(0, time.h0.cenaout),
                            new DataPoint(1, time.h1.cenaout),
                            new DataPoint(2, time.h2.cenaout),
                            new DataPoint(3, time.h3.cenaout),
                            new DataPoint(4, time.h4.cenaout),
                            new DataPoint(5, time.h5.cenaout),
                            new DataPoint(6, time.h6.cenaout),
                            new DataPoint(7, time.h7.cenaout),
                            new DataPoint(8, time.h8.cenaout),
                            new DataPoint(9, time.h9.cenaout),
                            new DataPoint(10, time.h10.cenaout),
                            new DataPoint(11, time.h11.cenaout),
                            new DataPoint(12, time.h12.cenaout),
                            new DataPoint(13, time.h13.cenaout),
                            new DataPoint(14, time.h14.cenaout),
                            new DataPoint(15, time.h15.cenaout),
                            new DataPoint(16, time.h16.cenaout),
                            new DataPoint(17, time.h17.cenaout),
                            new DataPoint(18, time.h18.cenaout),
                            new DataPoint(19, time.h19.cenaout),
                            new DataPoint(20, time.h20.cenaout),
                            new DataPoint(21, time.h21.cenaout),
                            new DataPoint(22, time.h22.cenaout),
                            new DataPoint(23, time.h23.cenaout),
                    });
                    // Grey filled series from the zazor value of each hour, on the same x
                    // positions.
                    LineGraphSeries seriesCount = new LineGraphSeries(new DataPoint[]{
                            new DataPoint(0, time.h0.zazor),
                            new DataPoint(1, time.h1.zazor),
                            new DataPoint(2, time.h2.zazor),
                            new DataPoint(3, time.h3.zazor),
                            new DataPoint(4, time.h4.zazor),
                            new DataPoint(5, time.h5.zazor),
                            new DataPoint(6, time.h6.zazor),
                            new DataPoint(7, time.h7.zazor),
                            new DataPoint(8, time.h8.zazor),
                            new DataPoint(9, time.h9.zazor),
                            new DataPoint(10, time.h10.zazor),
                            new DataPoint(11, time.h11.zazor),
                            new DataPoint(12, time.h12.zazor),
                            new DataPoint(13, time.h13.zazor),
                            new DataPoint(14, time.h14.zazor),
                            new DataPoint(15, time.h15.zazor),
                            new DataPoint(16, time.h16.zazor),
                            new DataPoint(17, time.h17.zazor),
                            new DataPoint(18, time.h18.zazor),
                            new DataPoint(19, time.h19.zazor),
                            new DataPoint(20, time.h20.zazor),
                            new DataPoint(21, time.h21.zazor),
                            new DataPoint(22, time.h22.zazor),
                            new DataPoint(23, time.h23.zazor),
                    });

                    // The grey series is added first so the red line is drawn over its filled
                    // area.
                    graph.addSeries(seriesCount);
                    graph.addSeries(series);

                    series.setColor(ContextCompat.getColor(context, R.color.redGraph));
                    series.setDrawDataPoints(true);
                    series.setDataPointsRadius(8);
                    series.setThickness(6);

                    seriesCount.setColor(ContextCompat.getColor(context, R.color.greyGraph));
                    seriesCount.setDrawBackground(true);
                    seriesCount.setBackgroundColor(ContextCompat.getColor(context, R.color.greyGraphLight));
                    seriesCount.setDrawDataPoints(true);
                    seriesCount.setDataPointsRadius(8);
                    seriesCount.setThickness(6);

                    GridLabelRenderer gridLabelRenderer = graph.getGridLabelRenderer();
                    // One horizontal label per hour, tilted 35 degrees; label text is 11 sp
                    // converted to pixels.
                    gridLabelRenderer.setNumHorizontalLabels(24);
                    gridLabelRenderer.setHorizontalLabelsAngle(35);
                    gridLabelRenderer.setTextSize(11 * scaledPx);
                    gridLabelRenderer.setLabelsSpace(5);
                    gridLabelRenderer.setGridColor(ContextCompat.getColor(context, R.color.colorTextDefault));
                    gridLabelRenderer.setVerticalLabelsColor(ContextCompat.getColor(context, R.color.colorBlack));
                    gridLabelRenderer.setHorizontalLabelsColor(ContextCompat.getColor(context, R.color.colorBlack));

                    graph.setDrawingCacheEnabled(true);
                    // The snapshot is a bitmap of the laid-out view, which RemoteViews carries to
                    // the widget host.
                    Bitmap bitmap = graph.takeSnapshot();
                    remoteViews.setImageViewBitmap(R.id.statistic_graph, bitmap);

                    setStatus(remoteViews, OK);
                } else {
                    // The graph is hidden here, so a bitmap from an earlier refresh is not shown.
                    setStatus(remoteViews, ERROR);
                }
                // Settings button: an explicit broadcast back to this provider with the widget id
                // and the marker extra.
                Intent configureIntent = new Intent(context, TimeOfDayStatisticWidget.class);
                configureIntent.setAction(ACTION_WIDGET_SETTINGS);
                configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                configureIntent.putExtra(EXTRA_WIDGET, WIDGET);

                // the widget id as request code keeps each widget's pending intent separate
                PendingIntent configurePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.settings, configurePendingIntent);


                // Refresh sends one EXTRA_APPWIDGET_ID rather than an id array, so the switch in
                // onReceive handles it instead of the base class dispatch.
                Intent updateIntent = new Intent(context, TimeOfDayStatisticWidget.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                updateIntent.putExtra(EXTRA_WIDGET, WIDGET);

                // Same request code as the settings intent, but the different action keeps the two
                // pending intents apart; FLAG_UPDATE_CURRENT replaces the extras of an existing
                // one.
                PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.refresh, updatePendingIntent);

                // Final push from the main thread with the graph or error state; only this push
                // attaches the click handlers.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still routes the standard widget broadcasts, such as an update carrying
        // an id array, to onUpdate and onDeleted.
        super.onReceive(context, intent);
        log.info("onReceive");
        log.info(intent.getAction());
        Bundle extras = intent.getExtras();

        switch (intent.getAction()) {
            case ACTION_WIDGET_SETTINGS:
                log.info("ACTION_WIDGET_SETTINGS");
                // Needs both extras; the getInt default of 0 equals INVALID_APPWIDGET_ID, so a
                // missing or invalid id fails the check below.
                if (isExtrasValid(intent, new String[]{AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET})) {
                    final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (extras.get(EXTRA_WIDGET).equals(WIDGET) && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent intentActivity = new Intent(context, TimeOfDayConfigureActivity.class);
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
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                log.info("ACTION_APPWIDGET_UPDATE");
                if (isExtrasValid(intent, new String[]{AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET})) {
                    final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (extras.get(EXTRA_WIDGET).equals(WIDGET) && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        log.info("onReceive updating");
                        log.info(String.valueOf(appWidgetId));
                        // Reruns the normal update path for this single id, which skips it if it
                        // is no longer bound.
                        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
                    }
                }
                break;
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
     * Makes one of the graph, the error view and the progress bar visible and hides the other two.
     */
    private void setStatus(RemoteViews remoteViews, String status) {
        switch (status) {
            case OK:
                remoteViews.setViewVisibility(R.id.statistic_graph, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.error, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progress_bar, View.INVISIBLE);
                break;
            case ERROR:
                remoteViews.setViewVisibility(R.id.statistic_graph, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.error, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress_bar, View.INVISIBLE);
                break;
            case PROGRESS:
                remoteViews.setViewVisibility(R.id.statistic_graph, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.error, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
                break;
        }
    }
}
