/*
 * Provides an app widget that inflates its layout and pushes it to each id it is asked to update,
 * without filling in any values. onUpdate calls updateWidget for every id directly on the calling
 * thread. onReceive re-runs onUpdate for one id when an update broadcast carries this provider's
 * WIDGET tag and a valid id, and onDeleted only logs the removed ids.
 */
package pro.renbevia.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;

public class GeneralStatisticWidget extends AppWidgetProvider {

    /**
     * Value expected under EXTRA_WIDGET; onReceive ignores update broadcasts whose value differs.
     */
    public static final String WIDGET = "general_widget";
    public static final String EXTRA_WIDGET = "example.demo.android.crosswalkdemo.widgets.widget";

    private static final String EXTRA_IS_CREATE = "is_create";
    private static final String ACTION_WIDGET_SETTINGS = "example.demo.android.crosswalkdemo.widgets.action_widget_settings";

    static Logger log = LoggerFactory.getLogger(GeneralStatisticWidget.class);

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        for (int widgetId : appWidgetIds) {
            log.info("onDeleted");
            log.info(String.valueOf(widgetId));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            log.info("onUpdate");
            log.info(String.valueOf(widgetId));

            // Runs on the calling thread, unlike the providers that spawn a thread per id.
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    void updateWidget(Context context, AppWidgetManager appWidgetManager,
                      int widgetId) {
        // A fresh RemoteViews each time, built from the layout alone.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.report_general_statistics_widget);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String cookie = prefs.getString("cookie", "");

        // Replaces the widget's views with the unmodified layout.
        appWidgetManager.updateAppWidget(widgetId, widgetView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handles system update broadcasts through their id array; those have no
        // EXTRA_WIDGET, so the check below does not update them a second time.
        super.onReceive(context, intent);

        log.info("onReceive");
        log.info(intent.getAction());

        Bundle extras = intent.getExtras();

        switch (intent.getAction()) {
            // Update is the only action handled here; any other action is logged and ignored.
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                log.info("ACTION_APPWIDGET_UPDATE");

                if (isExtrasValid(intent, new String[] { AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET })) {
                    // A missing id becomes INVALID_APPWIDGET_ID, which the next check rejects.
                    int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    Object mWidgetName = extras.get(EXTRA_WIDGET);

                    if (mWidgetName.equals(WIDGET) && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                        log.info("onReceive updating");
                        log.info(String.valueOf(mAppWidgetId));
                        onUpdate(context, widgetManager, new int[]{mAppWidgetId});
                    }
                }
                break;
        }
    }

    /**
     * Returns false when the intent has no extras, when any listed name is absent, or when the
     * list contains a null name.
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
}
