/*
 * Places each home-screen widget through page.Widget against a local StatisticsServer seeded in
 * startServer, then checks the text the widget shows or the shapes its graph drew. The server's
 * URL reaches the app through the GETSender.SERVER_PROPERTY system property. The sign-in cookie
 * goes into default shared preferences, either directly or through Cookie.run. Drawn replaces
 * Canvas to record circles and rectangles by paint colour for the graph tests. startServer and
 * stopServer bracket every test, so the property, the server and the recorded shapes don't carry
 * over.
 */
package pro.renbevia.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import page.Cookie;
import page.Page;
import page.Press;
import page.RecordingWebView;
import page.Widget;
import pro.renbevia.R;
import pro.renbevia.classes.GETSender;
import pro.renbevia.widgets.classes.StatisticRequest;
import pro.renbevia.widgets.configure.CashboxConfigureActivity;
import servers.StatisticsServer;

/** The home-screen widgets, placed as a launcher places them, against the statistics server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, WidgetsTest.Drawn.class})
public class WidgetsTest {

    // Suffix after every amount; amounts are shown with two decimals.
    private static final String SIGN = " \u20b4";
    private StatisticsServer server;
    // Application context; the preferences written through it are the ones the widgets read.
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StatisticsServer.start("127.0.0.1", 0);
        // The asserted figures match reading a sale as days ago, time, shop, seller, total,
        // another figure, and card part. For shop 1 today that gives totals of 100 and 300, cash
        // parts 60 and 300, and cards 40 and 0.
        for (String line : new String[]{"shop 1 Main Street", "shop 2 Station kiosk", "seller 5 Anna", "seller 6 Boris",
                "stock 1 1000", "stock 2 250", "sale 0 09:10 1 5 100 60 40", "sale 0 18:30 1 6 300 200 0",
                "sale 0 12:00 2 6 50 30 50", "sale 3 11:00 1 5 200 150 100", "cash 0 1 5 in 500",
                "cash 0 1 6 out 20", "cash 0 1 5 encash 150", "writeoff 0 1 5 12.5"}) {
            server.add(line);
        }
        // Set only after the server starts, because its port is known only then.
        System.setProperty(GETSender.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
        // The map is static and outlives each test, so it is cleared here so that Drawn.last sees
        // only this test's drawings.
        Drawn.shapes.clear();
    }

    @After
    public void stopServer() {
        System.clearProperty(GETSender.SERVER_PROPERTY);
        server.close();
    }

    private void cookie(String cookie) {
        // commit writes at once, so the cookie is stored before the widget is placed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cookie", cookie).commit();
    }

    private static int place(Class<?> provider, String choices) throws Exception {
        // Widget.place returns the app widget id that shows, press and remove take.
        return Widget.place(provider, JsonParser.parseString(choices).getAsJsonObject());
    }

    private long statisticsRequests() {
        // Counts only statistics requests, so other calls to the server don't affect the refresh
        // test's counts.
        return server.requests.stream().filter(q -> q.contains("db=statistics")).count();
    }

    @Test
    public void cashboxWidgetShowsTheTillOfTheChosenShopAndItsSettingsButtonReopensTheChoice() throws Exception {
        Page page = Page.start(null);
        JsonArray signIn = new JsonArray();
        signIn.add("sid=demo");
        // Signs in through the page rather than through cookie(), the way the app stores it.
        Cookie.run(page, signIn);

        int id = place(CashboxWidget.class, "{\"period\": \"Today\", \"point\": \"Main Street\"}");

        Map<String, String> shows = Widget.shows(id);
        // Reads as period | point | seller, with All where nothing was chosen.
        assertEquals("Today | Main Street | All", shows.get("info"));
        assertEquals("150.00" + SIGN, shows.get("encashment"));
        assertEquals("500.00" + SIGN, shows.get("introduction"));
        assertEquals("20.00" + SIGN, shows.get("consumption"));
        // 690 = cash sales 60 + 300, plus 500 paid in, minus 20 paid out and 150 encashed.
        assertEquals("690.00" + SIGN, shows.get("kasa_cash"));
        // Only the HH:mm shape is checked, since the time varies.
        assertTrue(shows.get("last_update").matches("\\d\\d:\\d\\d"));

        shadowOf(Widget.manager()).getViewFor(id).findViewById(R.id.settings).performClick();
        page.idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default of true means a missing extra also fails this check.
        assertFalse(settings.getBooleanExtra("is_create", true));
        CashboxConfigureActivity screen = Robolectric.buildActivity(CashboxConfigureActivity.class, settings).setup().get();
        assertEquals(context.getString(R.string.settings), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // Position 0 is Today, the period index that asks for today to today.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.period)).getSelectedItemPosition());
        assertEquals("Main Street", ((Spinner) screen.findViewById(R.id.implementation_point)).getSelectedItem());

        // Choosing seller 5 gives 60 + 500 − 150 = 410, and consumption becomes 0 because the 20
        // paid out was by seller 6.
        Press.press(id, "settings", JsonParser.parseString("{\"seller\": \"Anna\"}").getAsJsonObject());

        shows = Widget.shows(id);
        assertEquals("Today | Main Street | Anna", shows.get("info"));
        assertEquals("0.00" + SIGN, shows.get("consumption"));
        assertEquals("410.00" + SIGN, shows.get("kasa_cash"));
    }

    @Test
    public void consumptionWidgetShowsTheExpensesOnceConfigured() throws Exception {
        cookie("sid=demo");

        int id = place(ConsumptionWidget.class, "{}");

        Map<String, String> shows = Widget.shows(id);
        assertEquals("All time | All | All", shows.get("info"));
        // 32.50 = 12.50 written off by product + 20.00 paid out from the till.
        assertEquals("32.50" + SIGN, shows.get("consumption"));
        assertEquals("12.50" + SIGN, shows.get("by_product"));
        assertEquals("20.00" + SIGN, shows.get("from_cash_desk"));
    }

    @Test
    public void revenueWidgetShowsTheSellersTakingsByCardAndCash() throws Exception {
        cookie("sid=demo");

        int id = place(RevenueWidget.class, "{\"seller\": \"Boris\"}");

        Map<String, String> shows = Widget.shows(id);
        // Seller 6 over all time: 300 + 50 = 350, with 50 by card and 300 in cash.
        assertEquals("350.00" + SIGN, shows.get("total"));
        assertEquals("50.00" + SIGN, shows.get("credit_card"));
        assertEquals("300.00" + SIGN, shows.get("cash"));
    }

    @Test
    public void statisticWidgetShowsChecksAverageAndStock() throws Exception {
        cookie("sid=demo");

        int id = place(StatisticWidget.class, "{}");

        Map<String, String> shows = Widget.shows(id);
        // Four sales over all time, whose totals of 650 average 162.50; stock is 1000 + 250 =
        // 1250.
        assertEquals("4 " + context.getString(R.string.pcs), shows.get("checks"));
        assertEquals("162.50" + SIGN, shows.get("average_check"));
        assertEquals("1250.00" + SIGN, shows.get("in_stock"));
    }

    @Test
    public void timeOfDayWidgetDrawsTheTakingsByHour() throws Exception {
        cookie("sid=demo");

        int id = place(TimeOfDayStatisticWidget.class, "{\"period\": \"Today\", \"point\": \"Main Street\"}");

        // a red dot an hour: 300 taken at 18 h stands highest, 100 at 9 h above the hours with none
        assertEquals(360, graph(id).getWidth());
        assertEquals(210, graph(id).getHeight());
        // Screen y grows downward, so a smaller y is a higher dot; the loop requires hour 18 to be
        // strictly the highest of the 24.
        List<float[]> red = Drawn.last(ContextCompat.getColor(context, R.color.redGraph), 24);
        for (int hour = 0; hour < 24; hour++) {
            assertTrue(hour == 18 || red.get(hour)[1] > red.get(18)[1]);
        }
        assertTrue(red.get(9)[1] < red.get(0)[1]);
        assertEquals(24, Drawn.last(ContextCompat.getColor(context, R.color.greyGraph), 24).size());
    }

    @Test
    public void weekWidgetDrawsTheTakingsByWeekday() throws Exception {
        cookie("sid=demo");

        int id = place(WeekStatisticWidget.class, "{\"period\": \"Last 7 days\", \"point\": \"Main Street\"}");

        // blue bars Monday to Sunday: today's 400 stands taller than the 200 of three days ago, the other days flat
        assertEquals(360, graph(id).getWidth());
        assertEquals(221, graph(id).getHeight());
        // Of the last eight blue rectangles, the first seven are taken as Monday to Sunday, at
        // index day − 1.
        List<float[]> blue = Drawn.last(ContextCompat.getColor(context, R.color.blueGraph), 8);
        // getValue runs from 1 for Monday to 7 for Sunday, so height is indexed the same way and
        // slot 0 is unused.
        int today = LocalDate.now().getDayOfWeek().getValue(), before = LocalDate.now().minusDays(3).getDayOfWeek().getValue();
        float[] height = new float[8];
        for (int day = 1; day <= 7; day++) {
            // Bar height is bottom minus top.
            height[day] = blue.get(day - 1)[3] - blue.get(day - 1)[1];
            assertEquals(day == today || day == before, height[day] > 0);
        }
        assertTrue(height[today] > height[before]);
    }

    @Test
    public void generalStatisticWidgetShowsItsLayout() throws Exception {
        int id = place(GeneralStatisticWidget.class, "{}");

        // No cookie is set; only the layout the widget shows is checked.
        assertEquals("report_general_statistics_widget", Widget.shows(id).get("layout"));
    }

    @Test
    public void periodsAskTheServerForTheirDates() {
        cookie("sid=demo");
        String today = LocalDate.now().toString();
        // Period indexes 0 to 4 ask for today, from yesterday, from 7 days back, from 30 days
        // back, and empty dates for all time.
        String[][] dates = {{today, today}, {LocalDate.now().minusDays(1).toString(), today},
                {LocalDate.now().minusDays(7).toString(), today}, {LocalDate.now().minusDays(30).toString(), today}, {"", ""}};
        for (int period = 0; period < dates.length; period++) {
            pro.renbevia.widgets.model.Widget widget = new pro.renbevia.widgets.model.Widget();
            widget.setPeriod(period);
            widget.setPoint("2");
            widget.setSeller("");

            // A distinct id per period keeps each request from reusing the figures kept under
            // another id within a minute.
            new StatisticRequest(context, widget, 300 + period).getStatistic();

            // reduce keeps the last statistics request, the one just made.
            String asked = server.requests.stream().filter(q -> q.contains("db=statistics")).reduce((a, b) -> b).get();
            // Point 2 is sent as warehouse, and the seller, left empty, as user.
            assertTrue(asked, asked.contains("&pr1=" + dates[period][0] + "&pr2=" + dates[period][1] + "&warehouse=2&smena=&user=&client="));
        }
    }

    @Test
    public void refreshWithinAMinuteShowsTheKeptFiguresAndAfterwardsFetchesAgain() throws Exception {
        cookie("sid=demo");
        int id = place(RevenueWidget.class, "{\"period\": \"Today\"}");
        long asked = statisticsRequests();
        // The new sale is not shown until the widget fetches again.
        server.add("sale 0 13:00 2 5 100 50 0");

        Press.press(id, "refresh", new JsonObject());

        // Within a minute of placing, the refresh makes no request and shows the kept 450 = 100 +
        // 300 + 50 from today.
        assertEquals(asked, statisticsRequests());
        assertEquals("450.00" + SIGN, Widget.shows(id).get("total"));

        // Backdates the kept time by 61 s, past the one-minute window, so the next refresh
        // fetches: 450 + 100 = 550.
        context.getSharedPreferences("StatisticRequest", 0).edit()
                .putLong("WidgetStatisticsUpdatedTime_" + id, System.currentTimeMillis() - 61_000).commit();
        Press.press(id, "refresh", new JsonObject());

        assertEquals(asked + 1, statisticsRequests());
        assertEquals("550.00" + SIGN, Widget.shows(id).get("total"));
    }

    @Test
    public void refusedCookieServerErrorOrNoServerShowsTheErrorState() throws Exception {
        // The server refuses this cookie, so the widget shows its error state and no update time.
        cookie("sid=stale");

        int id = place(CashboxWidget.class, "{}");

        Map<String, String> shows = Widget.shows(id);
        assertEquals("All time | All | All", shows.get("info"));
        for (int i = 1; i <= 4; i++) {
            assertEquals(context.getString(R.string.widget_error), shows.get("error" + i));
        }
        assertNull(shows.get("last_update"));

        cookie("sid=demo");
        // A sale with a time the server can't read turns the next fetch into a server error.
        server.add("sale 0 noon 1 5 10 5 0");
        int revenue = place(RevenueWidget.class, "{}");

        assertEquals(context.getString(R.string.widget_error), Widget.shows(revenue).get("error1"));
        assertEquals("", Widget.shows(revenue).get("total"));

        // With the server gone, the graph widget shows its error and no graph.
        server.close();
        int graph = place(TimeOfDayStatisticWidget.class, "{}");

        assertEquals(context.getString(R.string.widget_error), Widget.shows(graph).get("error"));
        assertNull(Widget.shows(graph).get("statistic_graph"));
    }

    @Test
    public void choicesAreKeptPerWidgetAndDeletedWithIt() throws Exception {
        cookie("sid=demo");
        int id = place(StatisticWidget.class, "{\"period\": \"Last 30 days\", \"point\": \"Station kiosk\", \"seller\": \"Boris\"}");
        int other = place(StatisticWidget.class, "{}");
        SharedPreferences prefs = context.getSharedPreferences("StatisticConfigureActivity", 0);
        // Period 3 is the 30-day one. Point and seller are kept as ids ("2" and "6"), with their
        // titles stored separately: six keys per widget.
        assertEquals(3, prefs.getInt("period_" + id, -1));
        assertEquals("2", prefs.getString("point_" + id, null));
        assertEquals("6", prefs.getString("seller_" + id, null));
        assertEquals("Last 30 days", prefs.getString("period_title_" + id, null));
        assertEquals("Station kiosk", prefs.getString("point_title_" + id, null));
        assertEquals("Boris", prefs.getString("seller_title_" + id, null));

        Widget.remove(id);

        // Removal deletes every key of that id and leaves the other widget's six.
        assertTrue(prefs.getAll().keySet().stream().noneMatch(key -> key.endsWith("_" + id)));
        assertEquals(6, prefs.getAll().keySet().stream().filter(key -> key.endsWith("_" + other)).count());
    }

    private static Bitmap graph(int id) {
        ImageView graph = shadowOf(Widget.manager()).getViewFor(id).findViewById(R.id.statistic_graph);
        // The cast assumes the graph view holds a BitmapDrawable.
        return ((BitmapDrawable) graph.getDrawable()).getBitmap();
    }

    /**
     * Robolectric's legacy canvas (no pixels), also keeping each circle and rectangle drawn, by its
     * paint's colour at that moment (GraphView reuses one paint): {x, y} or {left, top, right, bottom}.
     */
    @Implements(Canvas.class)
    public static class Drawn extends ShadowLegacyCanvas {
        /**
         * Keyed by the paint's colour int; the lists grow across all drawings until startServer
         * clears them.
         */
        static final Map<Integer, List<float[]>> shapes = new ConcurrentHashMap<>();

        @Implementation
        protected void drawCircle(float x, float y, float radius, Paint paint) {
            // The call to super keeps the legacy canvas's own record as well.
            super.drawCircle(x, y, radius, paint);
            shapes.computeIfAbsent(paint.getColor(), color -> new CopyOnWriteArrayList<>()).add(new float[]{x, y});
        }

        @Implementation
        protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
            super.drawRect(left, top, right, bottom, paint);
            shapes.computeIfAbsent(paint.getColor(), color -> new CopyOnWriteArrayList<>()).add(new float[]{left, top, right, bottom});
        }

        /** The last n shapes of that colour: those of the last drawing. */
        static List<float[]> last(int color, int n) {
            List<float[]> drawn = shapes.getOrDefault(color, List.of());
            // A view of the tail. Example: with 30 red dots kept and n = 24, indexes 6 to 29 are
            // returned; with fewer than n, all are returned.
            return drawn.subList(Math.max(0, drawn.size() - n), drawn.size());
        }
    }
}
