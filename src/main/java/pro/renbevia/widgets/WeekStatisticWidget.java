/*
 * Draws a home-screen widget that charts a week of per-day values as pairs of bars. onUpdate keeps
 * only the ids still bound to this provider and starts one worker thread per id. updateWidget
 * shows a progress state, loads the widget's saved settings and fetches statistics through
 * StatisticRequest. It then posts to the main looper, which renders a GraphView offscreen into a
 * bitmap and pushes it along with settings and refresh click handlers. Those click broadcasts come
 * back through onReceive, which either reruns onUpdate for one id or opens WeekConfigureActivity.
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
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.widgets.classes.StatisticRequest;
import pro.renbevia.widgets.configure.WeekConfigureActivity;
import pro.renbevia.widgets.model.Widget;
import pro.renbevia.widgets.model.statistic.Statistic;
import pro.renbevia.widgets.model.statistic.week.Week;

/**
 * Реализация App Widget c недельной статистикой продаж.
 */
public class WeekStatisticWidget extends AppWidgetProvider {

    /**
     * WIDGET and EXTRA_WIDGET tag every broadcast this provider builds; onReceive acts only when
     * the extra holds exactly this value.
     */
    public static final String WIDGET = "week_widget";
    public static final String EXTRA_WIDGET = "com.example.android.crosswalkdemo.widgets.widget";
    private static final String ACTION_WIDGET_SETTINGS = "com.example.android.crosswalkdemo.widgets.action_widget_settings";
    /**
     * Sent as false to WeekConfigureActivity when it is opened from the widget's settings button.
     */
    private static final String EXTRA_IS_CREATE = "is_create";
    static Logger log = LoggerFactory.getLogger(WeekStatisticWidget.class);
    /**
     * The three values setStatus switches on; each one shows exactly one of the graph, the error
     * view and the progress bar.
     */
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private static final String PROGRESS = "PROGRESS";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the per-id settings so that a deleted widget leaves no saved preferences behind.
        super.onDeleted(context, appWidgetIds);
        for (final int appWidgetId : appWidgetIds) {
            log.info("onDeleted");
            log.info(String.valueOf(appWidgetId));
            WeekConfigureActivity.deleteWidgetPref(context, appWidgetId);
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Ids currently bound to this provider. A refresh click can still deliver the id of a
        // widget that was already removed, and the contains check drops it so that no deleted
        // widget is redrawn.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WeekStatisticWidget.class));
        for (final int appWidgetId : appWidgetIds) {
            if (contains(ids, appWidgetId)) {
                log.info("onUpdate");
                log.info(String.valueOf(appWidgetId));
                // The fetch blocks on the network, so each id gets its own thread; the ids update
                // independently and may finish in any order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateWidget(context, appWidgetManager, appWidgetId);
                    }
                }).start();
            }
        }
    }

    /**
     * Linear scan; returns false for an empty array.
     */
    private boolean contains(int[] array, int value) {
        boolean result = false;
        for (int i : array) {
            if (i == value) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Runs on a worker thread, where the blocking fetch happens, while the GraphView is built
     * inside the runnable posted to the main looper.
     */
    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.report_by_day_of_week_widget);

        // The progress state is pushed before the blocking fetch so that the widget shows a
        // spinner while the request is in flight.
        setStatus(views, PROGRESS);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // The settings may be null; StatisticRequest then logs this and returns null, which lands
        // in the ERROR branch below.
        Widget widget = WeekConfigureActivity.loadWidgetPref(context, appWidgetId);

        StatisticRequest statisticRequest = new StatisticRequest(context, widget, appWidgetId);
        final Statistic statistic = statisticRequest.getStatistic();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null statistic covers a missing cookie, failed or noauth requests, and
                // exceptions inside StatisticRequest.
                if (statistic != null && statistic.week != null){
                    Week data = statistic.week;

                    GraphView graph = new GraphView(context);

                    // Sixteen points. x 0 and x 15 are zero padding at the two ends, and each day
                    // takes two neighbouring positions: its cenaout at the odd x and its zazor at
                    // the next even x, for example Tuesday at x 3 and x 4.
                    BarGraphSeries<DataPoint> series = new BarGraphSeries<>(new DataPoint[] {
                            new DataPoint(0, 0),
                            new DataPoint(1, data.mon.cenaout),
                            new DataPoint(2, data.mon.zazor),
                            new DataPoint(3, data.tue.cenaout),
                            new DataPoint(4, data.tue.zazor),
                            new DataPoint(5, data.wed.cenaout),
                            new DataPoint(6, data.wed.zazor),
                            new DataPoint(7, data.thu.cenaout),
                            new DataPoint(8, data.thu.zazor),
                            new DataPoint(9, data.fri.cenaout),
                            new DataPoint(10, data.fri.zazor),
                            new DataPoint(11, data.sat.cenaout),
                            new DataPoint(12, data.sat.zazor),
                            new DataPoint(13, data.sun.cenaout),
                            new DataPoint(14, data.sun.zazor),
                            new DataPoint(15, 0)
                    });
                    graph.addSeries(series);

                    StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graph);
                    // One label per point, so the sixteen strings line up with x 0 to 15. Day
                    // names sit on the odd x, and the leading spaces push each name right, toward
                    // the middle of its bar pair.
                    staticLabelsFormatter.setHorizontalLabels(new String[] { "", "      Пн", "", "      Вт", "", "      Ср", "", "      Чт", "", "      Пт", "", "      Сб", "", "      Вс", "", "" });
                    graph.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);

                    series.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                        @Override
                        public int get(DataPoint o) {
                            // Even x, which holds the zazor bars and the padding, draws grey; odd
                            // x, which holds the cenaout bars, draws blue, matching the point
                            // layout above.
                            if ((((int)o.getX()) & 1) == 0)
                                return ContextCompat.getColor(context, R.color.greyGraph);
                            else
                                return ContextCompat.getColor(context, R.color.blueGraph);
                        }
                    });
                    series.setSpacing(35);

                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    float dp = metrics.density;
                    float sp = metrics.scaledDensity;
                    float textTitleHeight = sp * 12f;
                    float textHeight = sp * 14f;
                    int width = (int) (360 * dp);
                    // The title-height term is added and then subtracted, so height is 240dp minus
                    // 14sp minus 4.5dp. At density and scaledDensity 2 this gives a width of 720
                    // and a height of 480 - 37 = 443 pixels.
                    int height = (int) (240 * dp - (textHeight + textTitleHeight + 4 * dp - textTitleHeight + 0.5f * dp));

                    // The graph is never attached to a window, so it is measured and laid out by
                    // hand; otherwise it has no size to draw into.
                    graph.measure(width, height);
                    graph.layout(0, 0, width, height);

                    // The grid styling is set before takeSnapshot, which is when drawing happens,
                    // so it still appears in the bitmap.
                    GridLabelRenderer grid = graph.getGridLabelRenderer();
                    grid.setTextSize(sp * 11);
                    grid.setLabelsSpace(7);

                    grid.setGridColor(ContextCompat.getColor(context, R.color.colorTextDefault));
                    grid.setVerticalLabelsColor(ContextCompat.getColor(context, R.color.colorBlack));
                    grid.setHorizontalLabelsColor(ContextCompat.getColor(context, R.color.colorBlack));

                    graph.setDrawingCacheEnabled(true);
                    // Renders the offscreen graph into a bitmap, which RemoteViews can carry to
                    // the home screen in place of a live View.
                    Bitmap bitmap = graph.takeSnapshot();
                    views.setImageViewBitmap(R.id.statistic_graph, bitmap);
                    setStatus(views, OK);
                }else {
                    // The click handlers below are still attached in the error state, so the user
                    // can retry with refresh or open the settings.
                    setStatus(views, ERROR);
                }

                // Request code is the widget id so every widget keeps its own PendingIntent extras
                Intent settingsIntent = new Intent(context, WeekStatisticWidget.class);
                settingsIntent.setAction(ACTION_WIDGET_SETTINGS);
                settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                settingsIntent.putExtra(EXTRA_WIDGET, WIDGET);
                // Both intents share the widget id as request code but differ in action, so they
                // stay separate PendingIntents; FLAG_UPDATE_CURRENT replaces their extras on each
                // run.
                PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent);

                Intent updateIntent = new Intent(context, WeekStatisticWidget.class);
                // Carries the single EXTRA_APPWIDGET_ID rather than the ids array the base class
                // reads, so this click is handled by the custom branch in onReceive.
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                updateIntent.putExtra(EXTRA_WIDGET, WIDGET);
                PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.refresh, updatePendingIntent);

                // This final push replaces the progress view with the graph or the error view,
                // plus both click handlers.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        });
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The base class handles the system broadcasts, such as an update carrying an ids array,
        // or a delete; the switch below adds the provider's own click actions.
        super.onReceive(context, intent);
        log.info("onReceive");
        log.info(intent.getAction());
        final Bundle bundle = intent.getExtras();

        // Actions other than these two cases pass through with no further effect.
        switch (intent.getAction()) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                log.info("ACTION_APPWIDGET_UPDATE");
                // Both extras must be present; an id that is absent or invalid then falls to
                // INVALID_APPWIDGET_ID and is rejected on the next check.
                if (isExtrasValid(intent, new String[] { AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET })) {
                    int appWidgetID = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Object widget = bundle.get(EXTRA_WIDGET);
                    if (widget.equals(WIDGET) && appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                        log.info("onReceive updating");
                        log.info(String.valueOf(appWidgetID));

                        // Reuses onUpdate so that the single id goes through the same bound-id
                        // check and worker thread.
                        onUpdate(context, appWidgetManager, new int[]{appWidgetID});
                    }
                }
                break;
            case ACTION_WIDGET_SETTINGS:
                log.info("ACTION_WIDGET_SETTINGS");
                if (isExtrasValid(intent, new String[] { AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET })) {
                    int appWidgetID = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Object widget = bundle.get(EXTRA_WIDGET);
                    if (widget.equals(WIDGET) && appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent intentSettings = new Intent(context, WeekConfigureActivity.class);
                        // NEW_TASK is required because the activity is started from a receiver
                        // context rather than an activity.
                        intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentSettings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
                        intentSettings.putExtra(EXTRA_IS_CREATE, false);
                        context.startActivity(intentSettings);
                    }
                }
                break;
        }
    }

    /**
     * Returns false when the intent has no extras or when any named key is absent; with non-null
     * extras, an empty key array passes.
     */
    private boolean isExtrasValid(Intent intent, String[] extras) {
        if (intent.getExtras() == null) {
            return false;
        }

        for (String s:extras) {
            if (!intent.hasExtra(s)) {
                return false;
            }
        }

        for (String s:extras) {
            if (s == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * An unknown status string changes nothing.
     */
    private void setStatus(RemoteViews views, String status) {
        switch (status) {
            case OK:
                views.setViewVisibility(R.id.statistic_graph, View.VISIBLE);
                views.setViewVisibility(R.id.error, View.INVISIBLE);
                views.setViewVisibility(R.id.progress_bar, View.INVISIBLE);
                break;
            case ERROR:
                views.setViewVisibility(R.id.statistic_graph, View.INVISIBLE);
                views.setViewVisibility(R.id.error, View.VISIBLE);
                views.setViewVisibility(R.id.progress_bar, View.INVISIBLE);
                break;
            case PROGRESS:
                views.setViewVisibility(R.id.statistic_graph, View.INVISIBLE);
                views.setViewVisibility(R.id.error, View.INVISIBLE);
                views.setViewVisibility(R.id.progress_bar, View.VISIBLE);
                break;
        }
    }
}
