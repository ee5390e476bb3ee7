/*
 * Lets the user pick a period, a point from the warehouse list and a seller from the user list for
 * one app widget, then saves that choice under the widget's id. onCreate finds the views, reads
 * the session cookie and calls init. init fetches both lists over HTTP with the cookie, parses
 * them with Gson and fills the two spinners, each headed by an "All" entry with an empty id. When
 * the intent carries is_create=false, the saved choice is loaded and selected again. The create
 * button saves the choice, broadcasts a widget update and returns RESULT_OK; the static save, load
 * and delete helpers work without an activity instance.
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

public class TimeOfDayConfigureActivity extends AppCompatActivity {

    /**
     * Preferences file for every widget this activity configures; the week activity uses its own
     * file, so both can reuse the same key prefixes without clashing.
     */
    private static final String PREFS_NAME = "TimeOfDayConfigureActivity";

    /**
     * Each prefix is followed by the widget id: widget 17 gets "period_17" and "period_title_17".
     * Because the id is only digits, a value key never equals a title key.
     */
    private static final String PREF_PERIOD_KEY = "period_";
    private static final String PREF_POINT_KEY = "point_";
    private static final String PREF_SELLER_KEY = "seller_";
    private static final String PREF_PERIOD_TITLE_KEY = "period_title_";
    private static final String PREF_POINT_TITLE_KEY = "point_title_";
    private static final String PREF_SELLER_TITLE_KEY = "seller_title_";

    /**
     * Boolean intent extra; only an explicit false switches onCreate into edit mode, and a missing
     * extra is handled as creating a new widget.
     */
    private static final String EXTRA_IS_CREATE = "is_create";

    static Logger log = LoggerFactory.getLogger(TimeOfDayConfigureActivity.class);

    /**
     * Id of the widget being configured; read from the extras in edit mode and read again in
     * showAppWidget, INVALID_APPWIDGET_ID when the extra is absent.
     */
    int appWidgetId;

    private Context context;

    private TextView title;
    private ImageView cancel;
    private Spinner periodSpinner;
    private Spinner pointSpinner;
    private Spinner sellerSpinner;
    private ProgressBar pointProgress;
    private ProgressBar sellerProgress;
    private Button create;

    private Gson gson = new Gson();

    /**
     * Parsed lists backing the spinners; after setPoint/setSeller each starts with the "All"
     * entry, so a spinner position is a direct index into its list.
     */
    private Point point = null;
    private Seller seller = null;

    /**
     * Sent with every list request; empty string when no cookie is stored in the default
     * preferences.
     */
    private String cookie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Slide-in animation for this activity; 0 means no exit animation for the activity
        // underneath.
        overridePendingTransition(R.anim.slide_from_botom, 0);

        // verticalMargin is a fraction of the screen height, changed here on the window's
        // attributes before the content view is set.
        getWindow().getAttributes().verticalMargin = -0.1f;

        setContentView(R.layout.activity_statistic_configure_alert);
        
        // Поиск View-элементов
        title = (TextView) findViewById(R.id.title);
        cancel = (ImageView) findViewById(R.id.cancel);
        periodSpinner = (Spinner) findViewById(R.id.period);
        pointSpinner = (Spinner) findViewById(R.id.implementation_point);
        sellerSpinner = (Spinner) findViewById(R.id.seller);
        pointProgress = (ProgressBar) findViewById(R.id.point_progress);
        sellerProgress = (ProgressBar) findViewById(R.id.seller_progress);
        create = (Button) findViewById(R.id.create);


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        title.setText(R.string.new_widget);

        context = getApplicationContext();
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        cookie  = sPref.getString("cookie", "");

        // Спиннер период
        periodSpinner.setSelection(4);

        // Спиннер точка выдачи
        pointSpinner.setOnTouchListener(new View.OnTouchListener() {
            // All events are consumed, so the spinner never opens by itself; on ACTION_UP the list
            // is refreshed if needed and then performClick opens the dropdown with whatever
            // adapter is now set.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (point == null){
                    setPoint();
                    log.info("point is null");
                } else {
                    log.info("point is not null");
                    // Index 0 is always the "All" entry added in setPoint. Fewer than two entries
                    // therefore means no warehouses came back, so the list is requested again.
                    if (point.warehouse.size() < 2){
                        setPoint();
                        log.info("point size < 1");
                    }
                }

                // Opens the dropdown by hand, because returning true stopped the spinner's own
                // touch handling.
                v.performClick();
                return true;
            }
        });

        // Спинер селлеры
        sellerSpinner.setOnTouchListener(new View.OnTouchListener() {
            // Same pattern as the point spinner, but a reload goes through init(), so the point
            // list is fetched again and its adapter is replaced as well.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (seller == null){
                    init();
                    log.info("seller is null");
                } else {
                    log.info("seller is not null");
                    // Fewer than two entries means only "All" is present, that is, no users were
                    // parsed.
                    if (seller.products.size() < 2){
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
                // Finishing without setResult leaves RESULT_CANCELED, which for a configuration
                // launch tells the host not to place the widget.
                finish();
            }
        });

        // Both lists must be loaded before the edit branch below, which looks up the saved ids in
        // them.
        init();

        // hasExtra returning true guarantees extras is non-null here.
        if (intent.hasExtra(EXTRA_IS_CREATE) && !extras.getBoolean(EXTRA_IS_CREATE)){
            title.setText(R.string.settings);
            create.setText(R.string.update);

            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // null unless the period, point and seller keys are all stored; then the default
            // selections stay.
            Widget widget = loadWidgetPref(context, appWidgetId);
            if (widget != null){
                // The period is stored as a spinner position, so it is restored unchanged.
                periodSpinner.setSelection(widget.getPeriod());
                String wPoint = widget.getPoint();
                String wSeller = widget.getSeller();

                // indexOf compares with Warehouse.equals against the freshly fetched list; a saved
                // id that is no longer returned gives -1, which Math.max turns into 0, the "All"
                // entry.
                if (point != null && point.warehouse != null && wPoint != null)
                    pointSpinner.setSelection(Math.max(0, point.warehouse.indexOf(new Warehouse(wPoint,null))));
                // Same lookup for the seller by user id; a missing user falls back to position 0.
                if (seller != null && seller.products != null && wSeller != null)
                    sellerSpinner.setSelection(Math.max(0, seller.products.indexOf(new Product(wSeller,null))));

            }
        }
    }

    /**
     * Reads the current selections into a Widget, saves it, broadcasts an update and finishes with
     * RESULT_OK. With no extras at all nothing happens and the activity stays open; with extras
     * but no widget id it just finishes.
     */
    private void showAppWidget() {
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // If they gave us an intent without the widget id, just bail.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            // Positions index the lists directly, because each adapter was built from its list in
            // the same order; position 0 yields the "All" entry, whose id is "".
            int period = periodSpinner.getSelectedItemPosition();
            String point = this.point.warehouse.get(pointSpinner.getSelectedItemPosition()).id;
            String seller = this.seller.products.get(sellerSpinner.getSelectedItemPosition()).user_id;

            // The visible labels are stored next to the ids; the period label is the text of the
            // selected item's toString.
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


            log.debug("\nwidget data: \n"+
                    periodTitle + ": "+ String.valueOf(period) + "\n" +
                    pointTitle + ": " + point          + "\n" +
                    sellerTitle + ": " + seller);

            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            saveWidgetPref(context, appWidgetId, widget);


            // The update request carries the widget id and a "widget_settings" extra naming this
            // widget kind.
            Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            i.putExtra("widget_settings", "time_of_day_widget");
            sendBroadcast(i);

            log.info("showAppWidget");

            log.info(String.valueOf(appWidgetId));
            // A configuration activity must return RESULT_OK with the widget id for the host to
            // keep the new widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        }
    }

    /**
     * Loads points first, then sellers; each call replaces its spinner's adapter.
     */
    private void init() {
        setPoint();
        setSeller();
    }

    /**
     * Fetches the warehouse list and rebuilds the point spinner. point is cleared first, so a
     * failed request leaves an empty list and "All" is added exactly once.
     */
    private void setPoint() {
        point = null;
        try {
            // The string from get() is parsed on the next line, so the code relies on it being the
            // complete response; the cookie goes as the second array element.
            String result = new GETSender().execute(new String[]{"https://online.app.example/?section=db&db=skladselect", cookie}).get();
            if (result != null) {
                // The progress bar is hidden only when a response arrives; after a null result or
                // an exception it stays visible.
                pointProgress.setVisibility(View.GONE);
            }
            point = gson.fromJson(result, Point.class);
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());
        }

        // Covers a null response (Gson returns null for it), a parse failure and JSON without a
        // warehouse field. Example: an exception leaves point null, so the list becomes just
        // ["All"].
        if (point == null || point.warehouse == null) {
            point = new Point();
            point.warehouse = new ArrayList<>();
        }
        // The empty id marks "All"; choosing position 0 saves "" as the point.
        point.warehouse.add(0, new Warehouse("", getString(R.string.all)));
        // Titles are copied in list order, so spinner position i shows warehouse.get(i).
        String[] infoList = new String[point.warehouse.size()];
        for (int i = 0; i < point.warehouse.size(); i++) {
            infoList[i] = point.warehouse.get(i).title;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, infoList);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pointSpinner.setAdapter(adapter);
    }

    /**
     * Same steps as setPoint for the user list: entries are keyed by user_id and labelled by
     * user_name, and seller is cleared first so "All" is inserted once.
     */
    private void setSeller() {
        seller = null;
        try {
            String result = new GETSender().execute(new String[]{
                    "https://online.app.example/?section=db&db=users&action=read&pagelimit=9999999",
                    cookie
            }).get();
            if (result != null) {
                sellerProgress.setVisibility(View.GONE);
            }
            seller = gson.fromJson(result, Seller.class);

            log.info(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (seller == null || seller.products == null) {
            seller = new Seller();
            seller.products = new ArrayList<>();
        }
        seller.products.add(0, new Product("", getString(R.string.all)));
        String[] infoList = new String[seller.products.size()];
        for (int i = 0; i < seller.products.size(); i++) {
            infoList[i] = seller.products.get(i).user_name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, infoList);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sellerSpinner.setAdapter(adapter);
    }

    /**
     * Writes all six values under prefix-plus-id keys; mode 0 is Context.MODE_PRIVATE. Values
     * already stored for this id are overwritten.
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
     * Only the three value keys are required; missing titles fall back to "".
     */
    public static Widget loadWidgetPref(Context context, int appWidgetId) {
        log.info("loadWidgetPref");
        log.info(String.valueOf(appWidgetId));

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if (!prefs.contains(PREF_PERIOD_KEY + appWidgetId) ||
                !prefs.contains(PREF_POINT_KEY + appWidgetId) ||
                !prefs.contains(PREF_SELLER_KEY + appWidgetId))
            return null;

        Widget widget = new Widget();

        // Default 4 matches the period selection onCreate sets for a new widget, although the
        // contains check means it is not used.
        widget.setPeriod(prefs.getInt(PREF_PERIOD_KEY + appWidgetId, 4));
        widget.setPoint(prefs.getString(PREF_POINT_KEY + appWidgetId, ""));
        widget.setSeller(prefs.getString(PREF_SELLER_KEY + appWidgetId, ""));

        widget.setPeriodTitle(prefs.getString(PREF_PERIOD_TITLE_KEY + appWidgetId, ""));
        widget.setPointTitle(prefs.getString(PREF_POINT_TITLE_KEY + appWidgetId, ""));
        widget.setSellerTitle(prefs.getString(PREF_SELLER_TITLE_KEY + appWidgetId, ""));

        return widget;
    }

    /**
     * Removes every key saveWidgetPref writes for this id; removing a key that was never saved has
     * no effect.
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
