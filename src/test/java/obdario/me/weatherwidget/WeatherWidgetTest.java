/*
 * Robolectric tests drive the widget end to end through WidgetHost. They place it, run
 * LocationService against a local HTTP server, and tap views. They then check preferences, toasts,
 * logs and which components were started or stopped. runService points the JVM's HTTP proxy at a
 * throwaway HttpServer, so the service's plain-http request is answered locally, and the received
 * query is recorded in asked. sample builds one forecast entry relative to today, so expected
 * weekday names are derived from the clock when asserting.
 */
package obdario.me.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Query of the last request the local server saw; written on the server's thread and read
     * after runService returns.
     */
    private String asked;

    private void runService(int status, String reply) throws Exception {
        // Port 0 lets the OS choose a free port, which is read back for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/forecast", exchange -> {
            asked = exchange.getRequestURI().getQuery();
            // reply.length() counts chars, which equals the byte count only for ASCII replies like
            // these.
            exchange.sendResponseHeaders(status, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        // With http.proxyHost set, HttpURLConnection sends the request here, and its path still
        // matches the context above.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WidgetHost.runService(app, 52.5, 13.4);
        // WidgetHost.runService returns only after a broadcast or a MYWEATHER log appears, or
        // after about 10 s, so stopping now does not cut off the reply.
        server.stop(0);
    }

    private static String sample(int day, int hour, double tempMin, double tempMax, String icon) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, day);
        // Only the day and hour change, so samples with the same offset fall on the same local
        // date.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        // dt is in seconds; temp is the midpoint, e.g. 11.4 and 14 give 12.7.
        return "{\"dt\":" + cal.getTimeInMillis() / 1000 + ",\"main\":{\"temp\":" + (tempMin + tempMax) / 2 + ",\"temp_min\":" + tempMin + ",\"temp_max\":" + tempMax
                + "},\"weather\":[{\"icon\":\"" + icon + "\"}]}";
    }

    @Test
    public void placingStartsLocationServiceOnlyWithPermission() {
        WidgetHost.place(app);
        // Without ACCESS_COARSE_LOCATION, placing starts nothing; after the grant the same call
        // starts LocationService.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WidgetHost.place(app);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceStoresMergedDaysAndPlaceThenWidgetShowsThem() throws Exception {
        View widget = WidgetHost.place(app);
        // Two samples share day 0 and must merge into one column; days 1 and 2 have one sample
        // each.
        runService(200, "{\"list\":[" + String.join(",", sample(0, 12, 11.4, 14, "02d"), sample(0, 15, 15, 16.6, "10d"),
                sample(1, 12, 4.6, 9.2, "04n"), sample(2, 15, -1, 3, "13d")) + "],\"city\":{\"name\":\"Berlin\"}}");
        assertTrue(asked, asked.startsWith("lat=52.5&lon=13.4&units=metric"));
        assertEquals(", Berlin", preferences.getString("PREFERENCE_LOCATION_ADDRESS", null));
        assertEquals(View.GONE, widget.findViewById(R.id.llNoData).getVisibility());
        SimpleDateFormat sf = new SimpleDateFormat("EEE");
        long now = System.currentTimeMillis();
        // Each day gives a weekday, an icon resource name and a rounded min/max. Day 0 merges into
        // 11°/17° with the later icon 10d; 4.6 and 9.2 give 5° and 9°.
        assertEquals(Arrays.asList(sf.format(now), "w10d", "11\u00B0/17\u00B0", sf.format(now + 86400000L), "w04n", "5\u00B0/9\u00B0",
                sf.format(now + 2 * 86400000L), "w13d", "-1\u00B0/3\u00B0"), WidgetHost.shown(widget));
    }

    @Test
    public void failedReplyLeavesStoreAsItWas() throws Exception {
        // A known prior value proves the failed fetch left this preference untouched.
        preferences.edit().putString("PREFERENCE_WEATHER_FORECAST", "{}").commit();
        // Status 500 makes the URL stream throw, and the service only logs it.
        runService(500, "error");
        assertEquals("loadForecast failed", ShadowLog.getLogsForTag("MYWEATHER").get(0).msg);
        assertEquals("{}", preferences.getString("PREFERENCE_WEATHER_FORECAST", null));
    }

    @Test
    public void containerTapToastsLastUpdateAndPlaceOnceRecorded() {
        preferences.edit().putString("PREFERENCE_WEATHER_FORECAST", "{}").putString("PREFERENCE_LOCATION_ADDRESS", ", Berlin").commit();
        View widget = WidgetHost.place(app);
        WidgetHost.tap(widget, R.id.container);
        // A forecast and a place are stored but there is no PREFERENCE_LAST_UPDATE, so a tap must
        // not toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        long last = System.currentTimeMillis();
        preferences.edit().putLong("PREFERENCE_LAST_UPDATE", last).commit();
        WidgetHost.tap(widget, R.id.container);
        // The stored address's leading ", " supplies the separator after the formatted time.
        assertEquals("Last update: " + new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(last)) + ", Berlin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noDataShowsAndItsTapOpensWirelessSettings() {
        View widget = WidgetHost.place(app);
        // With no forecast preference at all, the no-data panel is visible.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.llNoData).getVisibility());
        WidgetHost.tap(widget, R.id.tvNoData);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkSwitchActivity.class.getName(), started.getComponent().getClassName());
        // The captured intent is replayed into a real activity to see it forward to wireless
        // settings and finish.
        Activity activity = Robolectric.buildActivity(NetworkSwitchActivity.class, started).create().get();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disablingStopsLocationService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // onReceive is called directly with the disabled action and no widget placed; the service
        // must be stopped and not restarted.
        new WeatherWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
