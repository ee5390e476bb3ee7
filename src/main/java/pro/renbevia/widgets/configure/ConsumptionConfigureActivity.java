/*
 * Configures a home-screen widget by letting the user pick a period, a point and a seller, keeps
 * that choice under the widget id in its own preferences file and triggers a redraw. onCreate
 * finds the views, takes the session cookie from the default preferences and runs init, which
 * downloads both lists through GETSender, parses them with Gson and rebuilds the two spinners,
 * each with an "all" row first. In edit mode the saved choice is looked up in the freshly loaded
 * lists. showAppWidget maps spinner positions back to list entries, so lists and spinners must
 * stay index-aligned.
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

public class ConsumptionConfigureActivity extends AppCompatActivity {
    /**
     * Preferences file of this activity; keys are a prefix plus the widget id, e.g. id 5 gives
     * seller_5 and seller_title_5, so each widget has its own six entries.
     */
    private static final String PREFS_NAME = "ConsumptionConfigureActivity";
    private static final String PREF_PERIOD_KEY = "period_";
    private static final String PREF_POINT_KEY = "point_";
    private static final String PREF_SELLER_KEY = "seller_";
    private static final String PREF_PERIOD_TITLE_KEY = "period_title_";
    private static final String PREF_POINT_TITLE_KEY = "point_title_";
    private static final String PREF_SELLER_TITLE_KEY = "seller_title_";
    /**
     * Only a present extra holding false opens edit mode; without it the screen creates a new
     * widget.
     */
    private static final String EXTRA_IS_CREATE = "is_create";
    private TextView title;
    private ImageView cancel;
    private Context context;
    /**
     * Cookie from the default preferences, empty when absent, sent with both list requests.
     */
    private String cookie;
    private Spinner periodSpinner;
    private Spinner pointSpinner;
    private Spinner sellerSpinner;
    private ProgressBar pointProgress, sellerProgress;
    private Button create;
    /**
     * onCreate sets it only in edit mode, and showAppWidget reads it again from the intent.
     */
    int appWidgetId;
    //  logger
    static Logger log = LoggerFactory.getLogger(ConsumptionConfigureActivity.class);
    //  GSON
    private Gson gson = new Gson();
    /**
     * Point list as shown in the spinner, with "all" first; null until setPoint has finished once.
     */
    private Point point = null;
    /**
     * Seller list in the same shape, filled by setSeller.
     */
    private Seller seller = null;


    /**
     * Order: layout, views, cookie, listeners, list loading, then restoring saved values, which
     * needs the loaded lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_botom, 0);
        // The negative vertical margin, a fraction of the container height, moves the dialog
        // window from its default spot.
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
        // Default period position; loadWidgetPref falls back to the same 4.
        periodSpinner.setSelection(4);

        // Reloads when the point list is absent or contains only the prepended "all" entry.
        // setPoint() refreshes the point spinner and resets its selection to position 0. The touch
        // is consumed, so performClick is what opens the dropdown.
        pointSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move events are swallowed, so only the lift of a tap runs the check,
                // and performClick then opens the dropdown once.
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

        // Unlike the point spinner, a reload here calls init, which fetches both lists again and
        // resets both spinners to their first row.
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
                    // A list of size 1 holds only the prepended "all", meaning the earlier fetch
                    // brought no sellers.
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
                showAppWidget();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both lists are filled here, before the edit branch reads them.
        init();
        if (intent.hasExtra(EXTRA_IS_CREATE)) {
            if (!extras.getBoolean(EXTRA_IS_CREATE)) {
                title.setText(R.string.settings);
                create.setText(R.string.update);
                // Falls back to id 0 when the extra is missing; with no saved keys for that id
                // loadWidgetPref gives null and the defaults remain.
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                Widget widget = loadWidgetPref(context, appWidgetId);
                if (widget != null) {
                    // The saved period is a spinner position, so it is applied as is.
                    periodSpinner.setSelection(widget.getPeriod());
                    String point = widget.getPoint();
                    String seller = widget.getSeller();
                    if (this.point != null && this.point.warehouse != null && point != null) {
                        // indexOf compares with Warehouse.equals against an entry built from the
                        // saved id and yields -1 when nothing matches; Math.max turns that into
                        // the "all" row at 0.
                        pointSpinner.setSelection(Math.max(0, this.point.warehouse.indexOf(new Warehouse(point, null))));
                    }
                    if (this.seller != null && this.seller.products != null && seller != null) {
                        // The same lookup for the seller, using Product.equals; an unmatched id
                        // selects "all".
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
        // Mode 0 is MODE_PRIVATE; apply commits to memory at once and to disk asynchronously.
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
        // The three id keys decide whether settings exist; missing title keys come back as empty
        // strings.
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
     * Clears every key this class writes for the id; removing keys that were never set has no
     * effect.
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
     * Turns the selection into a Widget, saves it, broadcasts ACTION_APPWIDGET_UPDATE for the id
     * and returns RESULT_OK. Without extras the tap does nothing; with an invalid id the activity
     * finishes and sets no result.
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
            // Spinner row p is list index p, since each spinner was built from its list; e.g. row
            // 0 is "all" with the empty id.
            String point = this.point.warehouse.get(pointSpinner.getSelectedItemPosition()).id;
            String seller = this.seller.products.get(sellerSpinner.getSelectedItemPosition()).user_id;
            // The title is the text of the selected period row, stored beside its position.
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
            // Saved before the broadcast, so the settings are already stored when the update goes
            // out.
            saveWidgetPref(context, appWidgetId, widget);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Puts the value consumption_widget under this extra key in the update broadcast.
            intent.putExtra("example.demo.android.crosswalkdemo.widgets.widget", "consumption_widget");
            sendBroadcast(intent);
            log.info("showAppWidget");
            log.info(String.valueOf(appWidgetId));
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id with RESULT_OK is what an app widget configuration screen returns to
            // the host; finish then closes the dialog.
            setResult(Activity.RESULT_OK, resultValue);
            finish();
        }
    }

    /**
     * Reloads points, then sellers.
     */
    private void init() {
        setPoint();
        setSeller();
    }

    /**
     * On any exception the stack trace is printed, the message logged and point set to null; a
     * null result or a missing warehouse list becomes an empty list, so the "all" row is still
     * shown.
     */
    private void setPoint() {
        try {
            String response = new GETSender().execute("https://online.backoffice.example/?section=db&db=skladselect", cookie).get();
            // The progress bar hides only when a response came back; it stays after a failed
            // request.
            if (response != null) {
                pointProgress.setVisibility(View.GONE);
            }
            // Gson gives null for a null string, handled by the fallback below; point is
            // reassigned here or in the catch, so each call replaces the old list and its "all"
            // row.
            point = gson.fromJson(response, Point.class);
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());
            point = null;
        }
        if (point == null || point.warehouse == null) {
            point = new Point();
            point.warehouse = new ArrayList<>();
        }
        // Inserting at 0 shifts loaded points down one, e.g. two fetched points become rows 1 and
        // 2 after "all".
        point.warehouse.add(0, new Warehouse("", getString(R.string.all)));
        String[] points = new String[point.warehouse.size()];
        int i = 0;
        while (i < point.warehouse.size()) {
            points[i] = point.warehouse.get(i).title;
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, points);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter resets the selection to the first row.
        pointSpinner.setAdapter(adapter);
    }

    /**
     * Mirrors setPoint for sellers; a failure prints the stack trace and sets seller to null, and
     * the raw response is logged only after parsing succeeds.
     */
    private void setSeller() {
        try {
            String response = new GETSender().execute("https://online.backoffice.example/?section=db&db=users&action=read&pagelimit=9999999", cookie).get();
            if (response != null) {
                sellerProgress.setVisibility(View.GONE);
            }
            seller = gson.fromJson(response, Seller.class);
            log.info(response);
            
        } catch (Exception e) {
            e.printStackTrace();
            seller = null;
        }
        if (seller == null || seller.products == null) {
            seller = new Seller();
            seller.products = new ArrayList<>();
        }
        // The "all" seller has an empty user_id, which is saved when it is chosen; rows show
        // user_name.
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
