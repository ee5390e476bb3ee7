/*
 * Home-screen widget that shows cash figures loaded for settings saved per widget. Each update,
 * from the system or from the widget's refresh button, skips ids no longer registered and runs
 * updateWidget on its own thread. That method shows a loading state, loads the saved settings,
 * asks StatisticRequest for the figures, and pushes them with a status, a time and click handlers.
 * Button presses come back as broadcasts to onReceive, which opens the configure activity or
 * reruns onUpdate for that one id; onDeleted drops the saved settings.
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
import pro.renbevia.widgets.configure.CashboxConfigureActivity;
import pro.renbevia.widgets.model.Widget;
import pro.renbevia.widgets.model.statistic.Statistic;

/**
 * Implementation of App Widget functionality.
 */
public class CashboxWidget extends AppWidgetProvider {

    Logger log;
    /**
     * This value is put in EXTRA_WIDGET on this widget's own intents. onReceive acts only on
     * intents that carry it, which keeps system broadcasts without it out of that path.
     */
    public static final String WIDGET = "cashbox_widget";

    /**
     * These are the states for setStatus; any other string leaves the views as they are.
     */
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private static final String PROGRESS = "PROGRESS";

    /**
     * Sent as false to the configure activity when it is opened from the settings button.
     */
    private static final String EXTRA_IS_CREATE = "is_create";
    private static final String ACTION_WIDGET_SETTINGS = "org.example.android.crosswalkdemo.widgets.action_widget_settings";

    public static final String EXTRA_WIDGET = "org.example.android.crosswalkdemo.widgets.widget";


    public CashboxWidget() {
        log = LoggerFactory.getLogger(CashboxWidget.class);
    }


    /**
     * Если пользователь удалил виджет, то удалим все его сохраненные данные
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Saved settings are stored per widget id, so the entry for each deleted id is removed.
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            log.info("onDeleted");
            log.info(String.valueOf(appWidgetId));
            CashboxConfigureActivity.deleteWidgetPref(context, appWidgetId);
        }
    }


    /**
     * Когда обновляется виджет, то для каждого экземпляра запускается отдельный поток
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // These are the ids still bound to this provider. An update can name a widget that was
        // already removed, and such ids are skipped.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CashboxWidget.class));

        // Отсеиваем уже удаленные виджеты
        for (int widgetId : appWidgetIds) {
            if (!contains(allWidgetIds, widgetId))
                continue;
            log.info("onUpdate");
            log.info(String.valueOf(widgetId));
            // One thread runs per widget, so the server request in updateWidget does not run on
            // the thread delivering the broadcast, and several widgets load in parallel.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateWidget(context, appWidgetManager, widgetId);
                }
            }).start();
        }
    }

    /**
     * A linear search; an empty array gives false.
     */
    private boolean contains(int[] ids, int id) {
        boolean contains = false;
        for (int loopId : ids) {
            if (loopId == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Отправка запроса на сервер и устанавливаем полученные данные
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // A fresh RemoteViews starts with the four values cleared and the loading state. It is
        // pushed at once so that old numbers are not shown during the request.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.general_cashbox);

        views.setTextViewText(R.id.encashment, "");
        views.setTextViewText(R.id.introduction, "");
        views.setTextViewText(R.id.consumption, "");
        views.setTextViewText(R.id.kasa_cash, "");

        setStatus(views, PROGRESS);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Фильтры и настроечные данные для этого виджета
        Widget w = CashboxConfigureActivity.loadWidgetPref(context, appWidgetId);

        // Отображаем информацию об этом виджете
        if (w != null) {
            // The info line is "period | point | seller", with the string resource all in place of
            // an empty point or seller title.
            String info = w.getPeriodTitle() + " | ";
            info = info + (!w.getPointTitle().equals("") ? w.getPointTitle() : context.getString(R.string.all) ) + " | ";
            info = info + (!w.getSellerTitle().equals("") ? w.getSellerTitle() : context.getString(R.string.all) );
            views.setTextViewText(R.id.info, info);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Запрашиваем на сервере инфу
        StatisticRequest loader = new StatisticRequest(context, w, appWidgetId);
        // This is called even when w is null; getStatistic returning null shows the error state.
        Statistic statistic = loader.getStatistic();

        if (statistic != null) {
            // The valutaicon text follows each value and is empty when null. Three values use two
            // decimals in the default locale, while introduction is printed in the field's plain
            // string form.
            String val = statistic.valutaicon != null ? statistic.valutaicon : "";
            views.setTextViewText(R.id.encashment, String.format(Locale.getDefault(), "%.2f", statistic.incasation_cash) + " " + val);
            views.setTextViewText(R.id.introduction, statistic.prihod_cash + " " + val);
            views.setTextViewText(R.id.consumption, String.format(Locale.getDefault(), "%.2f", statistic.rashod_cash) + " " + val);
            views.setTextViewText(R.id.kasa_cash, String.format(Locale.getDefault(), "%.2f", statistic.kassa_cash) + " " + val);
            // Records the time of this successful load as hours and minutes; it is shown only in
            // the OK state.
            views.setTextViewText(R.id.last_update, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime()));

            setStatus(views, OK);
        } else {
            setStatus(views, ERROR);
        }


        // Установка обработчиков нажатий
        // Кнопка Настройки
        Intent configIntent = new Intent(context, CashboxWidget.class);
        configIntent.setAction(ACTION_WIDGET_SETTINGS);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra(EXTRA_WIDGET, CashboxWidget.WIDGET);
        // The request code is the widget id, so each widget gets its own PendingIntent. The
        // settings and refresh intents differ by action, so they stay distinct, and
        // FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent pIntentSettings = PendingIntent.getBroadcast(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.settings, pIntentSettings);

        // Кнопка Обновить
        Intent updateIntent = new Intent(context, CashboxWidget.class);
        // Uses the standard update action but carries a single EXTRA_APPWIDGET_ID rather than the
        // id array, so it is handled by the update case in onReceive.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra(EXTRA_WIDGET, CashboxWidget.WIDGET);
        PendingIntent pIntentRefresh = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The views pushed before the final push below carry no click handlers, because
        // updateAppWidget replaces the whole layout.
        views.setOnClickPendingIntent(R.id.refresh, pIntentRefresh);

        // Передаем в appWidgetManager обо всех настроенных переменных
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first and dispatches the standard widget broadcasts, such as system
        // updates to onUpdate; the switch then handles this widget's own intents.
        super.onReceive(context, intent);
        log.info("onReceive");
        log.info(intent.getAction());
        Bundle extras = intent.getExtras();

        switch (intent.getAction()) {
            case ACTION_WIDGET_SETTINGS:
                log.info("ACTION_WIDGET_SETTINGS");

                if (isExtrasValid(intent, new String[] { AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET })) {
                    int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                    // An id that defaulted to INVALID_APPWIDGET_ID, or a different widget tag,
                    // stops the launch.
                    if (extras.get(EXTRA_WIDGET).equals(CashboxWidget.WIDGET) && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent configIntent = new Intent(context, CashboxConfigureActivity.class);
                        // This flag is needed because the activity is started from a broadcast
                        // receiver context, not from an activity.
                        configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        configIntent.putExtra(EXTRA_IS_CREATE, false);
                        context.startActivity(configIntent);
                    }
                }
                break;

            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                log.info("ACTION_APPWIDGET_UPDATE");

                // System update broadcasts lack EXTRA_WIDGET, so only the refresh button reaches
                // onUpdate here; the base class has already handled the system ones.
                if (isExtrasValid(intent, new String[] { AppWidgetManager.EXTRA_APPWIDGET_ID, EXTRA_WIDGET })) {
                    int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                    if (extras.get(EXTRA_WIDGET).equals(CashboxWidget.WIDGET) && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        log.info("onReceive updating");
                        log.info(String.valueOf(appWidgetId));
                        // Reuses onUpdate, so the id is checked against the registered widgets and
                        // loaded on a new thread.
                        onUpdate(context, appWidgetManager, new int[] { appWidgetId });
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * True only when the intent has an extras bundle containing every listed key; any missing key
     * gives false.
     */
    private boolean isExtrasValid(Intent intent, String[] params) {
        if (intent.getExtras() == null)
            return false;
        for (String param : params) {
            if (!intent.hasExtra(param))
                return false;
        }
        for (String param : params) {
            if (param == null)
                return false;
        }
        return true;
    }

    /**
     * Toggles the four error views, the four progress views and the last update time together. OK
     * hides both groups and shows the time, PROGRESS shows the progress views, and ERROR shows the
     * error views; the last two both hide the time.
     */
    private void setStatus(RemoteViews views, String status) {
        switch (status) {
            case OK:
                views.setViewVisibility(R.id.error1, View.INVISIBLE);
                views.setViewVisibility(R.id.error2, View.INVISIBLE);
                views.setViewVisibility(R.id.error3, View.INVISIBLE);
                views.setViewVisibility(R.id.error4, View.INVISIBLE);

                views.setViewVisibility(R.id.progress1, View.INVISIBLE);
                views.setViewVisibility(R.id.progress2, View.INVISIBLE);
                views.setViewVisibility(R.id.progress3, View.INVISIBLE);
                views.setViewVisibility(R.id.progress4, View.INVISIBLE);

                views.setViewVisibility(R.id.last_update, View.VISIBLE);
                break;

            case PROGRESS:
                views.setViewVisibility(R.id.error1, View.INVISIBLE);
                views.setViewVisibility(R.id.error2, View.INVISIBLE);
                views.setViewVisibility(R.id.error3, View.INVISIBLE);
                views.setViewVisibility(R.id.error4, View.INVISIBLE);

                views.setViewVisibility(R.id.progress1, View.VISIBLE);
                views.setViewVisibility(R.id.progress2, View.VISIBLE);
                views.setViewVisibility(R.id.progress3, View.VISIBLE);
                views.setViewVisibility(R.id.progress4, View.VISIBLE);

                // Скрываем время последнего обновления
                views.setViewVisibility(R.id.last_update, View.INVISIBLE);
                break;

            case ERROR:
                views.setViewVisibility(R.id.error1, View.VISIBLE);
                views.setViewVisibility(R.id.error2, View.VISIBLE);
                views.setViewVisibility(R.id.error3, View.VISIBLE);
                views.setViewVisibility(R.id.error4, View.VISIBLE);

                views.setViewVisibility(R.id.progress1, View.INVISIBLE);
                views.setViewVisibility(R.id.progress2, View.INVISIBLE);
                views.setViewVisibility(R.id.progress3, View.INVISIBLE);
                views.setViewVisibility(R.id.progress4, View.INVISIBLE);

                views.setViewVisibility(R.id.last_update, View.INVISIBLE);
                break;
        }
    }
}
