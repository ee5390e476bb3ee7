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
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.util.Map;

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
@Config(shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private static final String SIGN = " \u20b4";
    private StatisticsServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StatisticsServer.start("127.0.0.1", 0);
        for (String line : new String[]{"shop 1 Main Street", "shop 2 Station kiosk", "seller 5 Anna", "seller 6 Boris",
                "stock 1 1000", "stock 2 250", "sale 0 09:10 1 5 100 60 40", "sale 0 18:30 1 6 300 200 0",
                "sale 0 12:00 2 6 50 30 50", "sale 3 11:00 1 5 200 150 100", "cash 0 1 5 in 500",
                "cash 0 1 6 out 20", "cash 0 1 5 encash 150", "writeoff 0 1 5 12.5"}) {
            server.add(line);
        }
        System.setProperty(GETSender.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        System.clearProperty(GETSender.SERVER_PROPERTY);
        server.close();
    }

    private void cookie(String cookie) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cookie", cookie).commit();
    }

    private static int place(Class<?> provider, String choices) throws Exception {
        return Widget.place(provider, JsonParser.parseString(choices).getAsJsonObject());
    }

    private long statisticsRequests() {
        return server.requests.stream().filter(q -> q.contains("db=statistics")).count();
    }

    @Test
    public void cashboxWidgetShowsTheTillOfTheChosenShopAndItsSettingsButtonReopensTheChoice() throws Exception {
        Page page = Page.start(null);
        JsonArray signIn = new JsonArray();
        signIn.add("sid=demo");
        Cookie.run(page, signIn);

        int id = place(CashboxWidget.class, "{\"period\": \"Today\", \"point\": \"Main Street\"}");

        Map<String, String> shows = Widget.shows(id);
        assertEquals("Today | Main Street | All", shows.get("info"));
        assertEquals("150.00" + SIGN, shows.get("encashment"));
        assertEquals("500.00" + SIGN, shows.get("introduction"));
        assertEquals("20.00" + SIGN, shows.get("consumption"));
        assertEquals("690.00" + SIGN, shows.get("kasa_cash"));
        assertTrue(shows.get("last_update").matches("\\d\\d:\\d\\d"));

        shadowOf(Widget.manager()).getViewFor(id).findViewById(R.id.settings).performClick();
        page.idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(settings.getBooleanExtra("is_create", true));
        CashboxConfigureActivity screen = Robolectric.buildActivity(CashboxConfigureActivity.class, settings).setup().get();
        assertEquals(context.getString(R.string.settings), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.period)).getSelectedItemPosition());
        assertEquals("Main Street", ((Spinner) screen.findViewById(R.id.implementation_point)).getSelectedItem());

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
        assertEquals("32.50" + SIGN, shows.get("consumption"));
        assertEquals("12.50" + SIGN, shows.get("by_product"));
        assertEquals("20.00" + SIGN, shows.get("from_cash_desk"));
    }

    @Test
    public void revenueWidgetShowsTheSellersTakingsByCardAndCash() throws Exception {
        cookie("sid=demo");

        int id = place(RevenueWidget.class, "{\"seller\": \"Boris\"}");

        Map<String, String> shows = Widget.shows(id);
        assertEquals("350.00" + SIGN, shows.get("total"));
        assertEquals("50.00" + SIGN, shows.get("credit_card"));
        assertEquals("300.00" + SIGN, shows.get("cash"));
    }

    @Test
    public void statisticWidgetShowsChecksAverageAndStock() throws Exception {
        cookie("sid=demo");

        int id = place(StatisticWidget.class, "{}");

        Map<String, String> shows = Widget.shows(id);
        assertEquals("4 " + context.getString(R.string.pcs), shows.get("checks"));
        assertEquals("162.50" + SIGN, shows.get("average_check"));
        assertEquals("1250.00" + SIGN, shows.get("in_stock"));
    }

    @Test
    public void timeOfDayWidgetDrawsTheTakingsByHour() throws Exception {
        cookie("sid=demo");

        int id = place(TimeOfDayStatisticWidget.class, "{\"period\": \"Today\", \"point\": \"Main Street\"}");

        // 300 taken at 18 h tops 100 at 9 h: the red line's highest point lies right of the middle
        Bitmap graph = graph(id);
        int red = ContextCompat.getColor(context, R.color.redGraph);
        int[] top = topmost(graph, red);
        assertTrue(top[0] > graph.getWidth() / 2);
        assertTrue(topmost(graph, ContextCompat.getColor(context, R.color.greyGraph)) != null);
    }

    @Test
    public void weekWidgetDrawsTheTakingsByWeekday() throws Exception {
        cookie("sid=demo");

        int id = place(WeekStatisticWidget.class, "{\"period\": \"Last 7 days\", \"point\": \"Main Street\"}");

        // today's 400 stands taller than the 200 of three days ago, each over its own weekday
        Bitmap graph = graph(id);
        int blue = ContextCompat.getColor(context, R.color.blueGraph);
        int[] tallest = topmost(graph, blue);
        int other = -1;
        for (int x = 0; x < graph.getWidth() && other < 0; x++) {
            if (Math.abs(x - tallest[0]) > 20 && graph.getPixel(x, graph.getHeight() * 2 / 3) == blue) other = x;
        }
        int today = LocalDate.now().getDayOfWeek().getValue(), before = LocalDate.now().minusDays(3).getDayOfWeek().getValue();
        assertTrue(other > 0);
        assertEquals(today > before, tallest[0] > other);
    }

    @Test
    public void generalStatisticWidgetShowsItsLayout() throws Exception {
        int id = place(GeneralStatisticWidget.class, "{}");

        assertEquals("report_general_statistics_widget", Widget.shows(id).get("layout"));
    }

    @Test
    public void periodsAskTheServerForTheirDates() {
        cookie("sid=demo");
        String today = LocalDate.now().toString();
        String[][] dates = {{today, today}, {LocalDate.now().minusDays(1).toString(), today},
                {LocalDate.now().minusDays(7).toString(), today}, {LocalDate.now().minusDays(30).toString(), today}, {"", ""}};
        for (int period = 0; period < dates.length; period++) {
            pro.renbevia.widgets.model.Widget widget = new pro.renbevia.widgets.model.Widget();
            widget.setPeriod(period);
            widget.setPoint("2");
            widget.setSeller("");

            new StatisticRequest(context, widget, 300 + period).getStatistic();

            String asked = server.requests.stream().filter(q -> q.contains("db=statistics")).reduce((a, b) -> b).get();
            assertTrue(asked, asked.contains("&pr1=" + dates[period][0] + "&pr2=" + dates[period][1] + "&warehouse=2&smena=&user=&client="));
        }
    }

    @Test
    public void refreshWithinAMinuteShowsTheKeptFiguresAndAfterwardsFetchesAgain() throws Exception {
        cookie("sid=demo");
        int id = place(RevenueWidget.class, "{\"period\": \"Today\"}");
        long asked = statisticsRequests();
        server.add("sale 0 13:00 2 5 100 50 0");

        Press.press(id, "refresh", new JsonObject());

        assertEquals(asked, statisticsRequests());
        assertEquals("450.00" + SIGN, Widget.shows(id).get("total"));

        context.getSharedPreferences("StatisticRequest", 0).edit()
                .putLong("WidgetStatisticsUpdatedTime_" + id, System.currentTimeMillis() - 61_000).commit();
        Press.press(id, "refresh", new JsonObject());

        assertEquals(asked + 1, statisticsRequests());
        assertEquals("550.00" + SIGN, Widget.shows(id).get("total"));
    }

    @Test
    public void refusedCookieServerErrorOrNoServerShowsTheErrorState() throws Exception {
        cookie("sid=stale");

        int id = place(CashboxWidget.class, "{}");

        Map<String, String> shows = Widget.shows(id);
        assertEquals("All time | All | All", shows.get("info"));
        for (int i = 1; i <= 4; i++) {
            assertEquals(context.getString(R.string.widget_error), shows.get("error" + i));
        }
        assertNull(shows.get("last_update"));

        cookie("sid=demo");
        server.add("sale 0 noon 1 5 10 5 0");
        int revenue = place(RevenueWidget.class, "{}");

        assertEquals(context.getString(R.string.widget_error), Widget.shows(revenue).get("error1"));
        assertEquals("", Widget.shows(revenue).get("total"));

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
        assertEquals(3, prefs.getInt("period_" + id, -1));
        assertEquals("2", prefs.getString("point_" + id, null));
        assertEquals("6", prefs.getString("seller_" + id, null));
        assertEquals("Last 30 days", prefs.getString("period_title_" + id, null));
        assertEquals("Station kiosk", prefs.getString("point_title_" + id, null));
        assertEquals("Boris", prefs.getString("seller_title_" + id, null));

        Widget.remove(id);

        assertTrue(prefs.getAll().keySet().stream().noneMatch(key -> key.endsWith("_" + id)));
        assertEquals(6, prefs.getAll().keySet().stream().filter(key -> key.endsWith("_" + other)).count());
    }

    private static Bitmap graph(int id) {
        ImageView graph = shadowOf(Widget.manager()).getViewFor(id).findViewById(R.id.statistic_graph);
        return ((BitmapDrawable) graph.getDrawable()).getBitmap();
    }

    /** The highest pixel of that colour, {x, y}, or null. */
    private static int[] topmost(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) return new int[]{x, y};
            }
        }
        return null;
    }
}
