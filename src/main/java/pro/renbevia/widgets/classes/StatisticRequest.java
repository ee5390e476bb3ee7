/*
 * Fetches statistics for one widget over HTTP using a stored session cookie, with a per-widget
 * cache in private preferences. getStatistic builds a query URL from the widget's period, point
 * and seller. If the same URL was fetched less than a minute ago, it returns the cached JSON.
 * Otherwise it requests the statistics, then a settings record for valutaicon, and saves the
 * combined result with the URL and the time. A missing cookie, failed response, noauth status or
 * exception yields null, or whatever was parsed before the failure.
 */
package pro.renbevia.widgets.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.GETSender;
import pro.renbevia.widgets.model.Widget;
import pro.renbevia.widgets.model.statistic.Statistic;

public class StatisticRequest {
    Logger log = LoggerFactory.getLogger(StatisticRequest.class);
    /**
     * The cookie is read from the default shared preferences, not the private file below; an empty
     * value stops before any request is made.
     */
    private static final String COOKIE_PREF = "cookie";
    private static final String PREFS_NAME = "StatisticRequest";
    /**
     * Three per-widget keys, each suffixed with widgetId: the cached JSON, the URL that produced
     * it, and the save time in milliseconds.
     */
    private static final String WIDGET_STATISTICS_KEY = "WidgetStatistics_";
    private static final String WIDGET_STATISTICS_URLS_KEY = "WidgetStatisticsUrls_";
    private static final String WIDGET_STATISTICS_UPDATED_TIME_KEY = "WidgetStatisticsUpdatedTime_";

    private Context context;
    private int widgetId;
    private Widget widget;
    private SharedPreferences prefs;
    private Gson gson;

    public StatisticRequest(Context context, Widget widget, int widgetId) {
        this.context = context;
        this.widget = widget;
        this.widgetId = widgetId;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * Synchronized on this instance only, so callers that create separate instances are not
     * serialized against each other.
     */
    public synchronized Statistic getStatistic() {
        Statistic statistic = null;
        String cookie = PreferenceManager.getDefaultSharedPreferences(context).getString(COOKIE_PREF, "");
        if (cookie.equals("")) {
            return statistic;
        }

        String url = "";
        try {

            if (widget != null) {
                int sale_Period = widget.getPeriod();
                String point = widget.getPoint();
                String seller = widget.getSeller();

                // Locale.US keeps the digits ASCII whatever the device locale is.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date now = Calendar.getInstance().getTime();
                String dateFrom = "";
                String dateTo = "";
                // Period codes map to date ranges ending today; for example, on day D, code 2
                // gives pr1 = D minus 7 days and pr2 = D. Code 4 and any unlisted value leave both
                // dates empty.
                switch (sale_Period) {
                    case 0:
                        dateFrom = simpleDateFormat.format(now);
                        dateTo = simpleDateFormat.format(now);
                        break;
                    case 1:
                        Calendar calendarYesterday = Calendar.getInstance();
                        calendarYesterday.add(Calendar.DAY_OF_MONTH, -1);
                        dateFrom = simpleDateFormat.format(calendarYesterday.getTime());
                        dateTo = simpleDateFormat.format(now);
                        break;
                    case 2:
                        Calendar calendarWeek = Calendar.getInstance();
                        calendarWeek.add(Calendar.DAY_OF_MONTH, -7);
                        dateFrom = simpleDateFormat.format(calendarWeek.getTime());
                        dateTo = simpleDateFormat.format(now);
                        break;
                    case 3:
                        Calendar calendarMonth = Calendar.getInstance();
                        calendarMonth.add(Calendar.DAY_OF_MONTH, -30);
                        dateFrom = simpleDateFormat.format(calendarMonth.getTime());
                        dateTo = simpleDateFormat.format(now);
                        break;
                    case 4:
                        dateFrom = "";
                        dateTo = "";
                        break;
                }
                log.info("\nwidget data\n" + sale_Period + "\n" + dateFrom + "\n" + dateTo + "\n" + point + "\n" + seller);

                String server = GETSender.server("https://online.stats.example/");
                // The full URL doubles as the cache key, so a change of period, point or seller,
                // or the date rolling over, forces a fresh request.
                url = server + "?section=db&db=statistics&pr1=" + dateFrom + "&pr2=" + dateTo + "&warehouse=" + point +
                        "&smena=&user=" + seller + "&client=";
                // On a cache hit, returns the stored JSON, or null when nothing was stored.
                if (!isRequestNeeded(url)) {
                    String json = prefs.getString(WIDGET_STATISTICS_KEY + widgetId, "");
                    if (!json.equals("")) {
                        statistic = gson.fromJson(json, Statistic.class);
                    }
                    return statistic;
                }

                // Each call builds its own client, with 25-second limits on the whole call, the
                // connect and the read.
                OkHttpClient client = new OkHttpClient.Builder()
                        .callTimeout(25000, TimeUnit.MILLISECONDS)
                        .connectTimeout(25000, TimeUnit.MILLISECONDS)
                        .readTimeout(25000, TimeUnit.MILLISECONDS)
                        .build();
                Request request = (new Request.Builder()).url(url).addHeader("Cookie", cookie).build();
                Response response = client.newCall(request).execute();
                String stringBody = "";
                // A non-success response leaves the body empty, which returns null below; close
                // runs in both cases.
                if (response.isSuccessful()) {
                    stringBody = response.body().string();
                }
                response.close();
                if (stringBody.equals("")) {
                    return statistic;
                }
                statistic = gson.fromJson(stringBody, Statistic.class);
                log.info(url);

                // A noauth status from the statistics call discards the parsed result.
                if ((statistic.status).equals("noauth")) {
                    return null;
                }

                // Second request, with the same cookie: reads the settings record whose first
                // product supplies valutaicon.
                String settingsUrl = server + "?section=db&db=magic&sql=settings&action=read&id=1";
                request = (new Request.Builder()).url(settingsUrl).addHeader("Cookie", cookie).build();
                response = client.newCall(request).execute();
                stringBody = "";
                if (response.isSuccessful()) {
                    stringBody = response.body().string();
                }
                response.close();
                if (stringBody.equals("")) {
                    return null;
                }

                JSONObject jObject = new JSONObject(stringBody);
                if (jObject.get("status").equals("noauth")) {
                    return null;
                }
                // An empty products array throws here; the catch then returns the statistic parsed
                // so far, without valutaicon and without caching it.
                JSONArray jArray = jObject.getJSONArray("products");
                String valuta_icon = jArray.getJSONObject(0).getString("valutaicon");
                statistic.valutaicon = valuta_icon;

                // Only a result that passed both requests is cached.
                saveWidgetStatistics(statistic, url);
            } else {
                log.info("widget is null");
            }
        } catch (Exception e) {
            // Catches every exception, whether from the network, JSON or parsing, and returns
            // whatever statistic held at that point, which is null before the first parse.
            return statistic;
        }
        return statistic;
    }

    /**
     * apply writes to disk asynchronously, but reads through this preferences object see the new
     * values at once.
     */
    private void saveWidgetStatistics(Statistic statistic, String url) {
        SharedPreferences.Editor prefs = this.prefs.edit();
        String json = gson.toJson(statistic);
        prefs.putString(WIDGET_STATISTICS_KEY + widgetId, json);
        prefs.putLong(WIDGET_STATISTICS_UPDATED_TIME_KEY + widgetId, System.currentTimeMillis());
        prefs.putString(WIDGET_STATISTICS_URLS_KEY + widgetId, url);
        prefs.apply();
    }

    /**
     * A request is needed unless the URL matches the cached one and the save time is within 60 000
     * ms. The abs also treats a clock moved back by under a minute as fresh. A missing time reads
     * as 0, far outside the window.
     */
    private boolean isRequestNeeded(String url) {
        if (url.equals(prefs.getString(WIDGET_STATISTICS_URLS_KEY + widgetId, ""))) {
            long time = prefs.getLong(WIDGET_STATISTICS_UPDATED_TIME_KEY + widgetId, 0);
            if (Math.abs(System.currentTimeMillis() - time) <= 60_000) {
                return false;
            }
        }
        return true;
    }
}
