/*
 * Lets the user choose a period, a point and a seller for a home-screen widget, either creating it
 * or editing an existing one, and stores the choice per widget id. onCreate binds the views, reads
 * the saved cookie and calls init, which fetches both lists, puts an "All" row first in each and
 * fills the spinners; in edit mode the saved selection is then restored. showAppWidget, run by the
 * create button, turns the selected positions into ids and titles, saves them through
 * saveWidgetPref, broadcasts an update for that id and returns RESULT_OK. The static load and
 * delete helpers share the same id-suffixed keys.
 */
package pro.renbevia.widgets.configure;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.GETSender;
import pro.renbevia.widgets.model.Point.Point;
import pro.renbevia.widgets.model.Point.Warehouse;
import pro.renbevia.widgets.model.Seller.Product;
import pro.renbevia.widgets.model.Seller.Seller;
import pro.renbevia.widgets.model.Widget;

/**
 * The point and seller fields and their spinners stay in step: an adapter position is always an
 * index into point.warehouse or seller.products.
 */
public class StatisticConfigureActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(StatisticConfigureActivity.class);
    private Context context;

    /**
     * Entries are kept in a preferences file named after this class, keyed by prefix plus widget
     * id, e.g. period_5, point_5, seller_title_5 for id 5.
     */
    private static final String PREFS_NAME = "StatisticConfigureActivity";
    private static final String PREF_PERIOD_KEY = "period_";
    private static final String PREF_PERIOD_TITLE_KEY = "period_title_";
    private static final String PREF_POINT_KEY = "point_";
    private static final String PREF_POINT_TITLE_KEY = "point_title_";
    private static final String PREF_SELLER_KEY = "seller_";
    private static final String PREF_SELLER_TITLE_KEY = "seller_title_";
    private static final String EXTRA_IS_CREATE = "is_create";

    private Gson gson = new Gson();

    /**
     * Stay null until the first fetch; after setPoint or setSeller they are non-null and hold All
     * at index 0.
     */
    private Point point = null;
    private Seller seller = null;

    /**
     * Cookie from the default preferences, attached to both list requests; empty string if none is
     * stored.
     */
    private String cookie;
    int appWidgetId;

    private ImageView cancel;
    private Button create;
    private TextView title;
    private ProgressBar pointProgress, sellerProgress;
    private Spinner periodSpinner, pointSpinner, sellerSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_botom, 0);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.verticalMargin = -0.1f;

        setContentView(R.layout.activity_statistic_configure_alert);

        title = findViewById(R.id.title);

        cancel = findViewById(R.id.cancel);
        periodSpinner = findViewById(R.id.period);
        pointSpinner = findViewById(R.id.implementation_point);
        sellerSpinner = findViewById(R.id.seller);
        pointProgress = findViewById(R.id.point_progress);
        sellerProgress = findViewById(R.id.seller_progress);
        create = findViewById(R.id.create);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Create-mode title; the edit-mode block below replaces it.
        title.setText(R.string.new_widget);

        context = getApplicationContext();
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        cookie = userDetails.getString("cookie", "");

        // Default period position 4, the same value loadWidgetPref falls back to.
        periodSpinner.setSelection(4);

        // The point list is reloaded while it holds only its "All" row (size below 2), e.g. after
        // a failed request. performClick opens the dropdown, and returning true consumes the
        // touch.
        pointSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Anything but ACTION_UP is swallowed, so the dropdown opens once per tap, on
                // release, via performClick.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (point == null) {
                    setPoint();
                    log.info("point is null");
                } else {
                    log.info("point is not null");
                    if (point.warehouse.size() < 2) {
                        setPoint();
                        log.info("point size < 1");
                    }
                }
                v.performClick();
                return true;
            }
        });
        // A seller reload calls init, which fetches and rebinds the point list as well, resetting
        // the point spinner to All.
        sellerSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (seller == null) {
                    init();
                    log.info("seller is null");
                } else {
                    log.info("seller is not null");
                    if (seller.products.size() < 2) {
                        init();
                        log.info("seller size < 1");
                    }
                }
                v.performClick();
                return true;
            }
        });


        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAppWidget();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must run before the edit-mode block, which searches the loaded lists for the saved ids.
        init();

        // Edit mode needs is_create present and false; in any other case the create-mode title and
        // defaults remain.
        if (intent.hasExtra(EXTRA_IS_CREATE)) {
            if (!extras.getBoolean(EXTRA_IS_CREATE)) {
                title.setText(R.string.settings);
                create.setText(R.string.update);
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);

                // Null if any of the period, point or seller keys is missing for this id, and the
                // defaults stay.
                Widget widget = loadWidgetPref(context, appWidgetId);
                if (widget != null) {
                    int period = widget.getPeriod();
                    periodSpinner.setSelection(period);

                    String pointAdapter = widget.getPoint();
                    String sellerAdapter = widget.getSeller();
                    if (point != null) {
                        if (point.warehouse != null) {
                            if (pointAdapter != null) {
                                // Looks for the row equal to a Warehouse made from the saved id
                                // with no title, so the result depends on Warehouse.equals; -1
                                // when the id is not in the fetched list, which keeps All
                                // selected.
                                int pointIndex = point.warehouse.indexOf(new Warehouse(pointAdapter, null));
                                if (pointIndex >= 0) pointSpinner.setSelection(pointIndex);
                            }
                        }
                    }
                    if (seller != null) {
                        if (seller.products != null) {
                            if (sellerAdapter != null) {
                                // Same search for the seller by stored user_id; no match keeps
                                // position 0.
                                int sellerIndex = seller.products.indexOf(new Product(sellerAdapter, null));
                                if (sellerIndex >= 0) sellerSpinner.setSelection(sellerIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a Widget from the selected positions and saves it. Each position indexes the list its
     * adapter was built from. Without extras the click has no effect; a missing or invalid widget
     * id closes the activity without a result.
     */
    private void showAppWidget() {
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            int period = periodSpinner.getSelectedItemPosition();
            // Example: fetched points X and Y give [All, X, Y]; position 1 stores X's id and
            // title, and position 0 stores an empty id.
            String pointData = point.warehouse.get(pointSpinner.getSelectedItemPosition()).id;
            String sellerData = seller.products.get(sellerSpinner.getSelectedItemPosition()).user_id;

            // Titles are taken from the same selected entries as the ids; the period keeps both
            // its position and its displayed text.
            String periodTitle = periodSpinner.getSelectedItem().toString();
            String pointTitle = point.warehouse.get(pointSpinner.getSelectedItemPosition()).title;
            String sellerTitle = seller.products.get(sellerSpinner.getSelectedItemPosition()).user_name;

            Widget widget = new Widget();
            widget.setPeriod(period);
            widget.setPoint(pointData);
            widget.setSeller(sellerData);

            widget.setPeriodTitle(periodTitle);
            widget.setPointTitle(pointTitle);
            widget.setSellerTitle(sellerTitle);

            log.debug("\nwidget data: \n"
                    + periodTitle + ": " + period + "\n"
                    + pointTitle + ": " + pointData + "\n"
                    + sellerTitle + ": " + sellerData);

            // Stored before broadcasting; apply changes the in-memory preferences immediately, so
            // a read for this id after the broadcast sees the new values.
            saveWidgetPref(context, appWidgetId, widget);

            // Update broadcast for this widget id only, marked with the value statistic_widget
            // under a custom extra key.
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("org.example.android.crosswalkdemo.widgets.widget", "statistic_widget");
            sendBroadcast(intent);

            log.info("showAppWidget");
            log.info(String.valueOf(appWidgetId));

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }

    /**
     * Refetches both lists; each call replaces its field and adapter, resetting that spinner to
     * All.
     */
    private void init() {
        setPoint();
        setSeller();
    }

    /**
     * Fetches the point list and rebinds pointSpinner. Clearing the field first sends a failed
     * request or parse to the empty-list fallback. Either way the list gets All at index 0. The
     * progress bar is hidden only once a response arrives.
     */
    private void setPoint() {
        point = null;
        String response;
        try {
            String[] data = new String[2];
            data[0] = "https://backend.example/?section=db&db=skladselect";
            data[1] = cookie;
            // data[0] is the request address, data[1] the cookie; get() waits for the response,
            // and Gson gives null for a null response, which the fallback below catches.
            response = new GETSender().execute(data).get();
            if (response != null) pointProgress.setVisibility(View.GONE);
            point = gson.fromJson(response, Point.class);
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());
        }
        if (point == null || point.warehouse == null) {
            point = new Point();
            point.warehouse = new ArrayList<>();
        }
        // The All row carries an empty id, saved when position 0 is chosen; the list is rebuilt on
        // each call, so exactly one All row is added.
        point.warehouse.add(0, new Warehouse("", getString(R.string.all)));

        // Titles follow list order, so adapter position i labels point.warehouse entry i.
        String[] items = new String[point.warehouse.size()];
        for (int i = 0; i < point.warehouse.size(); i++) {
            items[i] = point.warehouse.get(i).title;
        }

        ArrayAdapter<String> pointAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        pointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pointSpinner.setAdapter(pointAdapter);
    }

    /**
     * Mirrors setPoint for users: clear the field, fetch with the cookie, use an empty list on any
     * failure, then put All with an empty user_id first and bind the user_name labels in order.
     * The raw response is logged.
     */
    private void setSeller() {
        seller = null;
        String response;
        try {
            String[] data = new String[2];
            data[0] = "https://backend.example/?section=db&db=users&action=read&pagelimit=9999999";
            data[1] = cookie;
            response = new GETSender().execute(data).get();
            if (response != null) sellerProgress.setVisibility(View.GONE);
            seller = gson.fromJson(response, Seller.class);
            log.info(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (seller == null || seller.products == null) {
            seller = new Seller();
            seller.products = new ArrayList<>();
        }
        seller.products.add(0, new Product("", getString(R.string.all)));

        String[] items = new String[seller.products.size()];
        for (int i = 0; i < seller.products.size(); i++) {
            items[i] = seller.products.get(i).user_name;
        }

        ArrayAdapter<String> sellerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        sellerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sellerSpinner.setAdapter(sellerAdapter);
    }

    /**
     * Writes the six values under id-suffixed keys, e.g. id 5 gives seller_5 and period_title_5;
     * apply writes to disk in the background.
     */
    public static void saveWidgetPref(Context context, int appWidgetId, Widget widget) {
        log.info("saveWidgetPref");
        log.info(String.valueOf(appWidgetId));
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_PERIOD_KEY + appWidgetId, widget.getPeriod());
        prefs.putString(PREF_POINT_KEY + appWidgetId, widget.getPoint());
        prefs.putString(PREF_SELLER_KEY + appWidgetId, widget.getSeller());

        prefs.putString(PREF_PERIOD_TITLE_KEY + appWidgetId, widget.getPeriodTitle());
        prefs.putString(PREF_POINT_TITLE_KEY + appWidgetId, widget.getPointTitle());
        prefs.putString(PREF_SELLER_TITLE_KEY + appWidgetId, widget.getSellerTitle());

        prefs.apply();
    }

    /**
     * Null unless the period, point and seller keys are all present for this id; title keys that
     * are missing load as empty strings.
     */
    public static Widget loadWidgetPref(Context context, int appWidgetId) {
        log.info("loadWidgetPref");
        log.info(String.valueOf(appWidgetId));
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs.contains(PREF_PERIOD_KEY + appWidgetId)
                && prefs.contains(PREF_POINT_KEY + appWidgetId)
                && prefs.contains(PREF_SELLER_KEY + appWidgetId)) {
            Widget widgetData = new Widget();

            widgetData.setPeriod(prefs.getInt(PREF_PERIOD_KEY + appWidgetId, 4));
            widgetData.setPoint(prefs.getString(PREF_POINT_KEY + appWidgetId, ""));
            widgetData.setSeller(prefs.getString(PREF_SELLER_KEY + appWidgetId, ""));

            widgetData.setPeriodTitle(prefs.getString(PREF_PERIOD_TITLE_KEY + appWidgetId, ""));
            widgetData.setPointTitle(prefs.getString(PREF_POINT_TITLE_KEY + appWidgetId, ""));
            widgetData.setSellerTitle(prefs.getString(PREF_SELLER_TITLE_KEY + appWidgetId, ""));
            return widgetData;
        } else {
            return null;
        }
    }

    /**
     * Removes the six keys for this id only; afterwards loadWidgetPref returns null for it.
     */
    public static void deleteWidgetPref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PERIOD_KEY + appWidgetId);
        prefs.remove(PREF_POINT_KEY + appWidgetId);
        prefs.remove(PREF_SELLER_KEY + appWidgetId);

        prefs.remove(PREF_PERIOD_TITLE_KEY + appWidgetId);
        prefs.remove(PREF_POINT_TITLE_KEY + appWidgetId);
        prefs.remove(PREF_SELLER_TITLE_KEY + appWidgetId);
        prefs.apply();
    }

}
