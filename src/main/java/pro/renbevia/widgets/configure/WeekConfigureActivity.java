/*
 * Lets the user pick a period, a point from the warehouse list and a seller from the user list for
 * one week widget, and saves that choice under the widget's id in this activity's own preferences
 * file. onCreate finds the views, reads the session cookie and runs init, which fetches both lists
 * with that cookie, parses them with Gson and fills two spinners, each starting with an "All"
 * entry with an empty id. If the intent has is_create=false, the stored choice is loaded and
 * reselected. The create button stores the choice, broadcasts an update and returns RESULT_OK; the
 * static preference helpers share one key layout.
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

public class WeekConfigureActivity extends AppCompatActivity {

    /**
     * Separate preferences file from the time-of-day activity, so widgets of both kinds can store
     * values under the same key names.
     */
    private static final String PREFS_NAME = "WeekConfigureActivity";

    /**
     * Keys are the prefix plus the widget id; for widget 5 that gives "seller_5" and
     * "seller_title_5", which cannot collide because the id has only digits.
     */
    private static final String PREF_PERIOD_KEY = "period_";
    private static final String PREF_POINT_KEY = "point_";
    private static final String PREF_SELLER_KEY = "seller_";
    private static final String PREF_PERIOD_TITLE_KEY = "period_title_";
    private static final String PREF_POINT_TITLE_KEY = "point_title_";
    private static final String PREF_SELLER_TITLE_KEY = "seller_title_";

    /**
     * Only an explicit false turns on edit mode; without the extra the screen shows the new-widget
     * title and button.
     */
    private static final String EXTRA_IS_CREATE = "is_create";

    static Logger log = LoggerFactory.getLogger(WeekConfigureActivity.class);

    /**
     * Read from the intent extras in edit mode and again when saving; INVALID_APPWIDGET_ID if the
     * extra is missing.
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
     * Not cleared before each fetch here, so after a failed request they keep their previous
     * contents; setPoint and setSeller guard against inserting a second "All".
     */
    private Point point = null;
    private Seller seller = null;

    /**
     * Passed with each list request; empty string if the default preferences hold no cookie.
     */
    private String cookie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Slide-in animation for the opening activity; 0 leaves the exit side without an
        // animation.
        overridePendingTransition(R.anim.slide_from_botom, 0);

        // Fraction of the screen height applied to the window's vertical margin, set on the
        // attributes before the content view.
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
            // Non-UP events are consumed so the spinner cannot open on its own; on ACTION_UP the
            // list is refetched when empty, then performClick opens the dropdown.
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
                    // The "All" entry always occupies index 0, so a size below two means the
                    // warehouse fetch returned nothing and the point list is reloaded.
                    if (point.warehouse.size() < 2){
                        setPoint();
                        log.info("point size < 1");
                    }
                }

                // Needed because the consumed touch no longer reaches the spinner's own click
                // handling.
                v.performClick();
                return true;
            }
        });

        // Спинер селлеры
        sellerSpinner.setOnTouchListener(new View.OnTouchListener() {
            // Reloads through init(), which refetches and replaces both the point and the seller
            // adapters, not only the seller one.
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
                    // Below two means only "All" is present and no users were parsed.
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
                // Leaves the result as RESULT_CANCELED, so the host drops a widget that was being
                // added.
                finish();
            }
        });

        // Runs before the edit branch so the saved ids can be looked up in the loaded lists.
        init();

        // A true hasExtra means extras is non-null.
        if (intent.hasExtra(EXTRA_IS_CREATE) && !extras.getBoolean(EXTRA_IS_CREATE)){
            title.setText(R.string.settings);
            create.setText(R.string.update);

            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // null unless all three value keys exist for this id; the defaults then stay selected.
            Widget widget = loadWidgetPref(context, appWidgetId);
            if (widget != null){
                // The period was saved as a spinner position and is restored as one.
                periodSpinner.setSelection(widget.getPeriod());
                String wPoint = widget.getPoint();
                String wSeller = widget.getSeller();

                // indexOf relies on Warehouse.equals; an id missing from the fresh list gives -1,
                // clamped by Math.max to 0, the "All" entry.
                if (point != null && point.warehouse != null && wPoint != null)
                    pointSpinner.setSelection(Math.max(0, point.warehouse.indexOf(new Warehouse(wPoint,null))));
                if (seller != null && seller.products != null && wSeller != null)
                    sellerSpinner.setSelection(Math.max(0, seller.products.indexOf(new Product(wSeller,null))));

            }
        }
    }

    /**
     * Builds a Widget from the selections, saves it, broadcasts an update and returns RESULT_OK.
     * Without extras the method does nothing; with extras but no id it only finishes.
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

            // Each position indexes the matching list, because the adapters were built from those
            // lists in order; position 0 gives the "All" entry, id "".
            int period = periodSpinner.getSelectedItemPosition();
            String point = this.point.warehouse.get(pointSpinner.getSelectedItemPosition()).id;
            String seller = this.seller.products.get(sellerSpinner.getSelectedItemPosition()).user_id;

            // Labels are saved along with the ids; the period label is the selected item's
            // toString text.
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

            // apply() makes the values visible in memory at once and writes to disk in the
            // background.
            saveWidgetPref(context, appWidgetId, widget);


            Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // This activity names its widget kind under a different extra key than the time-of-day
            // activity, with the value "week_widget".
            i.putExtra("com.example.android.crosswalkdemo.widgets.widget", "week_widget");
            sendBroadcast(i);

            log.info("showAppWidget");

            log.info(String.valueOf(appWidgetId));
            // The host keeps a newly added widget only when the configuration activity returns
            // RESULT_OK with its id.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        }
    }

    /**
     * Points are loaded before sellers; each step sets a new adapter on its spinner.
     */
    private void init() {
        setPoint();
        setSeller();
    }

    /**
     * Fetches the warehouse list and rebuilds the point spinner from it, keeping "All" at index 0.
     */
    private void setPoint() {
        try {
            // The string from get() is parsed right away, so the code treats it as the complete
            // response; the cookie is the second array element.
            String result = new GETSender().execute(new String[]{"https://online.app.example/?section=db&db=skladselect", cookie}).get();
            // The progress bar stays visible if the result is null or an exception is thrown
            // first.
            if (result != null) {
                pointProgress.setVisibility(View.GONE);
            }
            // A null result still replaces point with null (Gson returns null for it); only an
            // exception keeps the earlier list.
            point = gson.fromJson(result, Point.class);
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());
        }

        // Builds an empty list when nothing usable came back, so the code below always has a list
        // to index.
        if (point == null || point.warehouse == null) {
            point = new Point();
            point.warehouse = new ArrayList<>();
        }
        // After an exception point still holds the earlier list, which already starts with "All".
        // Example: a failed retry after loading [All, A, B] keeps that list and adds no second
        // "All". A first server entry with id "" also counts as that slot.
        if (point.warehouse.isEmpty() || !"".equals(point.warehouse.get(0).id))
            point.warehouse.add(0, new Warehouse("", getString(R.string.all)));
        // Titles follow list order, so spinner position i shows warehouse.get(i).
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
     * Same flow as setPoint for the user list; entries are keyed by user_id and labelled by
     * user_name.
     */
    private void setSeller() {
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
        // As in setPoint, "All" is added only when index 0 is not already an entry with an empty
        // user_id, so a failed refetch does not duplicate it.
        if (seller.products.isEmpty() || !"".equals(seller.products.get(0).user_id))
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
     * Stores all six values under prefix-plus-id keys in a private file (mode 0 is
     * Context.MODE_PRIVATE); values already stored for this id are overwritten.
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
     * Requires only the three value keys; titles missing from the file come back as "".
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

        // Default 4 is the same period selection onCreate uses for a new widget, though the
        // contains check above leaves it unused.
        widget.setPeriod(prefs.getInt(PREF_PERIOD_KEY + appWidgetId, 4));
        widget.setPoint(prefs.getString(PREF_POINT_KEY + appWidgetId, ""));
        widget.setSeller(prefs.getString(PREF_SELLER_KEY + appWidgetId, ""));

        widget.setPeriodTitle(prefs.getString(PREF_PERIOD_TITLE_KEY + appWidgetId, ""));
        widget.setPointTitle(prefs.getString(PREF_POINT_TITLE_KEY + appWidgetId, ""));
        widget.setSellerTitle(prefs.getString(PREF_SELLER_TITLE_KEY + appWidgetId, ""));

        return widget;
    }

    /**
     * Deletes each key saveWidgetPref writes for this id; keys that are not present are ignored.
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
