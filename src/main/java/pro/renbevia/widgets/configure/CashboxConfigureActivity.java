/*
 * Lets the user choose a period, a point and a seller for a home-screen widget, stores the choice
 * under the widget id and asks for the widget to be redrawn. onCreate wires the views, reads a
 * cookie from the default preferences and calls init, which fills both list spinners from server
 * data fetched through GETSender. Each list gets an "all" entry at index 0, so spinner positions
 * equal list indices, and showAppWidget relies on that when it turns positions back into ids and
 * titles. The static methods save, load and delete the stored settings without needing an
 * instance.
 */
package pro.renbevia.widgets.configure;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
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

public class CashboxConfigureActivity extends AppCompatActivity {
    /**
     * Name of the preferences file that holds every widget's settings for this activity; the key
     * prefixes below are joined with the widget id, so id 17 gives keys such as period_17 and
     * point_title_17.
     */
    private static final String PREFS_NAME = "CashboxConfigureActivity";
    private static final String PREF_PERIOD_KEY = "period_";
    private static final String PREF_POINT_KEY = "point_";
    private static final String PREF_SELLER_KEY = "seller_";
    private static final String PREF_PERIOD_TITLE_KEY = "period_title_";
    private static final String PREF_POINT_TITLE_KEY = "point_title_";
    private static final String PREF_SELLER_TITLE_KEY = "seller_title_";
    /**
     * Intent extra that tells create from edit: only an extra that is present and false switches
     * the screen to editing a saved widget, while a missing extra or true keeps create mode.
     */
    private static final String EXTRA_IS_CREATE = "is_create";
    /**
     * Session cookie read from the default preferences in onCreate and sent with each list
     * request; it is the empty string when none was saved.
     */
    private String cookie;
    private Context context;
    private TextView title;
    private ImageView cancel;
    private Spinner periodSpinner, pointSpinner, sellerSpinner;
    private ProgressBar pointProgress, sellerProgress;
    private Button create;
    /**
     * Widget being configured; onCreate fills it only in edit mode, and showAppWidget overwrites
     * it from the intent before saving.
     */
    int appWidgetId;
    //  logger
    static Logger log = LoggerFactory.getLogger(CashboxConfigureActivity.class);
    //  GSON
    private Gson gson = new Gson();
    /**
     * Parsed point list with the "all" entry prepended; null until setPoint has run, after which
     * both it and its warehouse list are non-null.
     */
    private Point point = null;
    /**
     * Parsed seller list, kept in the same shape by setSeller.
     */
    private Seller seller = null;


    /**
     * Builds the dialog, installs the listeners, loads both lists and, in edit mode, restores the
     * saved selections; the lists load first because the restore looks the saved ids up in them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Slides the window in from the bottom and gives it a vertical margin of minus a tenth of
        // the container height, which moves it from its default position.
        overridePendingTransition(R.anim.slide_from_botom, 0);
        getWindow().getAttributes().verticalMargin = -0.1f;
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
        title.setText(R.string.new_widget);
        context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        cookie = sharedPreferences.getString("cookie", "");
        // Position 4 is the default period, the same value loadWidgetPref uses as its fallback.
        periodSpinner.setSelection(4);

        // Fetches the point list again when the points never loaded, or when only the "all" entry
        // that setPoint always prepends is present. setPoint() rebuilds the point adapter, so the
        // point spinner goes back to position 0. Returning true consumes the touch, so performClick
        // is called to still open the dropdown.
        pointSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event other than the final lift is consumed without action, so the
                // spinner's own touch handling never runs and the reload plus performClick happen
                // once per tap.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (point == null) {
                    setPoint();
                    log.info("point is null");
                } else {
                    log.info("point is not null");
                    // A size below 2 means only the prepended "all" row is there, so the last
                    // fetch brought no points.
                    if (point.warehouse.size() < 2) {
                        setPoint();
                        log.info("point size < 1");
                    }
                }
                v.performClick();
                return true;
            }
        });

        // Same pattern as the point spinner, but the reload goes through init, so both lists are
        // fetched again and both spinners are rebuilt with their selections back at position 0.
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
            public void onClick(View v) {
                // Settings are written only from this button; cancel just finishes, sets no result
                // and writes nothing.
                showAppWidget();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both lists are loaded before the edit branch, so this.point and this.seller are already
        // filled when the saved ids are looked up.
        init();
        if (intent.hasExtra(EXTRA_IS_CREATE)) {
            // getBoolean is reached only when the key exists, so extras is non-null here.
            if (!extras.getBoolean(EXTRA_IS_CREATE)) {
                title.setText(R.string.settings);
                create.setText(R.string.update);
                // The widget id comes from the intent with 0 as fallback; when no keys exist for
                // that id loadWidgetPref returns null and the spinners keep their defaults.
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                Widget widget = loadWidgetPref(context, appWidgetId);
                if (widget != null) {
                    // The period is stored as a spinner position, so it is applied directly as a
                    // position.
                    periodSpinner.setSelection(widget.getPeriod());
                    String point = widget.getPoint();
                    String seller = widget.getSeller();
                    if (this.point != null && this.point.warehouse != null && point != null) {
                        // indexOf returns -1 when the saved id is not in the freshly loaded list, so
                        // the "all" entry at position 0 is selected instead.
                        pointSpinner.setSelection(Math.max(0, this.point.warehouse.indexOf(new Warehouse(point, null))));
                    }
                    if (this.seller != null && this.seller.products != null && seller != null) {
                        // Same lookup for the seller, using Product.equals against an entry built
                        // from the saved id; an unmatched id gives -1 and selects the "all" row.
                        sellerSpinner.setSelection(Math.max(0, this.seller.products.indexOf(new Product(seller, null))));
                    }
                }
            }
        }
    }

    // Stores the widget's settings in the SharedPreferences for this widget
    public static void saveWidgetPref(Context context, int appWidgetId, Widget widget) {
        log.info("saveWidgetPref");
        log.info(String.valueOf(appWidgetId));
        // Mode 0 is MODE_PRIVATE; apply updates the in-memory values at once and writes to disk in
        // the background.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_PERIOD_KEY + appWidgetId, widget.getPeriod());
        prefs.putString(PREF_POINT_KEY + appWidgetId, widget.getPoint());
        prefs.putString(PREF_SELLER_KEY + appWidgetId, widget.getSeller());
        prefs.putString(PREF_PERIOD_TITLE_KEY + appWidgetId, widget.getPeriodTitle());
        prefs.putString(PREF_POINT_TITLE_KEY + appWidgetId, widget.getPointTitle());
        prefs.putString(PREF_SELLER_TITLE_KEY + appWidgetId, widget.getSellerTitle());
        prefs.apply();
    }

    // Reads the widget's settings from the SharedPreferences for this widget.
    // Returns null if nothing has been saved yet
    public static Widget loadWidgetPref(Context context, int appWidgetId) {
        log.info("loadWidgetPref");
        log.info(String.valueOf(appWidgetId));
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // All three id keys must exist; the title keys are optional and read back as empty
        // strings, and the period default of 4 is not reached here because its key is known to
        // exist.
        if (prefs.contains(PREF_PERIOD_KEY + appWidgetId) && prefs.contains(PREF_POINT_KEY + appWidgetId) && prefs.contains(PREF_SELLER_KEY + appWidgetId)) {
            Widget widget = new Widget();
            widget.setPeriod(prefs.getInt(PREF_PERIOD_KEY + appWidgetId, 4));
            widget.setPoint(prefs.getString(PREF_POINT_KEY + appWidgetId, ""));
            widget.setSeller(prefs.getString(PREF_SELLER_KEY + appWidgetId, ""));
            widget.setPeriodTitle(prefs.getString(PREF_PERIOD_TITLE_KEY + appWidgetId, ""));
            widget.setPointTitle(prefs.getString(PREF_POINT_TITLE_KEY + appWidgetId, ""));
            widget.setSellerTitle(prefs.getString(PREF_SELLER_TITLE_KEY + appWidgetId, ""));
            return widget;
        }
        return null;
    }

    /**
     * Removes all six keys for one widget id, so a later loadWidgetPref for that id returns null;
     * removing keys that were never written has no effect.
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

    /**
     * Reads the chosen values, saves them under the widget id, broadcasts an update for that
     * widget and returns RESULT_OK with the id. When the intent has no extras the tap does nothing
     * and the screen stays open; with an invalid id the activity finishes without a result.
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
            // Spinner position p maps to list index p because setPoint built the adapter from the
            // same list, e.g. position 0 yields the "all" entry with its empty id.
            String point = this.point.warehouse.get(pointSpinner.getSelectedItemPosition()).id;
            // user_id is stored as the seller value and user_name below as its title.
            String seller = this.seller.products.get(sellerSpinner.getSelectedItemPosition()).user_id;
            // The period title is the text of the selected row, while period keeps only its
            // position.
            String periodTitle = periodSpinner.getSelectedItem().toString();
            String pointTitle = this.point.warehouse.get(pointSpinner.getSelectedItemPosition()).title;
            String sellerTitle = this.seller.products.get(sellerSpinner.getSelectedItemPosition()).user_name;
            Widget widget = new Widget();
            widget.setPeriod(period);
            widget.setPoint(point);
            widget.setSeller(seller);
            widget.setPeriodTitle(periodTitle);
            widget.setPointTitle(pointTitle);
            widget.setSellerTitle(sellerTitle);
            log.debug("\nwidget data: \n" + periodTitle + ": " + period + "\n" + pointTitle + ": " + point + "\n" + sellerTitle + ": " + seller);
            // Settings are saved before the broadcast, so they are already in the preferences when
            // the update goes out.
            saveWidgetPref(context, appWidgetId, widget);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Tags the update broadcast with the value cashbox_widget under this extra key.
            intent.putExtra("org.example.android.crosswalkdemo.widgets.widget", "cashbox_widget");
            sendBroadcast(intent);
            log.info("showAppWidget");
            log.info(String.valueOf(appWidgetId));
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The result carries the widget id with RESULT_OK, as an app widget configuration
            // screen returns it to the host.
            setResult(Activity.RESULT_OK, resultValue);
            finish();
        }
    }

    /**
     * Fetches and rebuilds both lists, points first.
     */
    private void init() {
        setPoint();
        setSeller();
    }

    /**
     * Starts from null so each call replaces the old list instead of adding a second "all" row to
     * it; a failed request or parse falls back to an empty list, and either way "all" is prepended
     * and the adapter rebuilt.
     */
    private void setPoint() {
        point = null;
        try {
            // get() returns the request's response string, which is parsed below; the cookie is
            // passed with the request.
            String response = new GETSender().execute("https://online.backoffice.example/?section=db&db=skladselect", cookie).get();
            if (response != null) {
                // The progress indicator is hidden only when a response string arrived; after a
                // failed request it stays visible.
                pointProgress.setVisibility(View.GONE);
            }
            // Gson returns null for a null response, which the fallback below turns into an empty
            // list.
            point = gson.fromJson(response, Point.class);
        } catch (Exception e) {
            // Any exception, including a parse error, is logged and leaves point null.
            log.info(e.getMessage());
        }
        if (point == null || point.warehouse == null) {
            point = new Point();
            point.warehouse = new ArrayList<>();
        }
        // The "all" entry has an empty id, which showAppWidget stores when it is selected; e.g.
        // two loaded points become rows 1 and 2 and the spinner shows three rows.
        point.warehouse.add(0, new Warehouse("", getString(R.string.all)));
        // Titles are copied in list order so each spinner row index equals the list index.
        String[] points = new String[point.warehouse.size()];
        int i = 0;
        while (i < point.warehouse.size()) {
            points[i] = point.warehouse.get(i).title;
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, points);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter resets the spinner's selection to position 0.
        pointSpinner.setAdapter(adapter);
    }

    /**
     * Same flow as setPoint for sellers: start from null, fetch, parse, fall back to an empty
     * list, prepend "all" and rebuild the seller spinner. Exceptions print a stack trace, and the
     * raw response is logged only after a parse that did not throw.
     */
    private void setSeller() {
        seller = null;
        try {

            String response = new GETSender().execute("https://online.backoffice.example/?section=db&db=users&action=read&pagelimit=9999999", cookie).get();
            if (response != null) {
                sellerProgress.setVisibility(View.GONE);
            }
            seller = gson.fromJson(response, Seller.class);
            log.info(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (seller == null || seller.products == null) {
            seller = new Seller();
            seller.products = new ArrayList<>();
        }
        // The "all" seller has an empty user_id, so choosing it stores an empty seller id; rows
        // show user_name.
        seller.products.add(0, new Product("", getString(R.string.all)));
        String[] sellers = new String[seller.products.size()];
        int i = 0;
        while (i < seller.products.size()) {
            sellers[i] = seller.products.get(i).user_name;
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sellers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sellerSpinner.setAdapter(adapter);
    }
}
