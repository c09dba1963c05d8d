/*
 * Shared by the tests and a manual run. place creates a widget through ShadowAppWidgetManager and
 * returns its view. tap clicks a view and drains the main looper. shown flattens both forecast
 * rows into strings, and runService feeds a location to LocationService and waits for its
 * background fetch. run chains these with coordinates from system properties and prints the widget
 * contents and the container toast.
 */
package obdario.me.weatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The start (see README): plays the phone at -Dlat/-Dlon and the home screen, and prints what the widget shows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    static View place(Application app) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        return widgets.getViewFor(widgets.createWidget(WeatherWidget.class, R.layout.weather_widget));
    }

    static void tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Idling runs what the click posted, such as the toast or activity start the tests check
        // next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> shown(View widget) {
        List<String> shown = new ArrayList<>();
        // TextViews yield their text and ImageViews their drawable's resource entry name. Any
        // other view, or an image without a drawable, yields an empty string.
        for (int group : new int[] {R.id.llForecast1, R.id.llForecast2}) {
            ViewGroup views = widget.findViewById(group);
            for (int i = 0; i < views.getChildCount(); i++) {
                View view = views.getChildAt(i);
                Drawable icon = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
                shown.add(view instanceof TextView ? ((TextView) view).getText().toString()
                        : icon == null ? "" : view.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()));
            }
        }
        return shown;
    }

    /** Runs LocationService at lat/lon until it has sent the widget its update or logged a failure. */
    static void runService(Application app, double lat, double lon) throws InterruptedException {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // LocationService.onCreate fetches at once from the last known network fix, so setting it
        // here triggers the request.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // Cleared first so a MYWEATHER entry seen below comes from this run.
        ShadowLog.clear();
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // Polls every 50 ms up to 200 times, about 10 s, because the fetch runs on its own thread.
        for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().isEmpty() && ShadowLog.getLogsForTag("MYWEATHER").isEmpty(); i++)
            Thread.sleep(50);
        // Idling delivers the queued update broadcast to WeatherWidget so the placed view shows
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        View widget = place(app);
        // A missing -Dlat or -Dlon makes parseDouble throw a NullPointerException.
        runService(app, Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        System.out.println(shown(widget));
        tap(widget, R.id.container);
        System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
