/*
 * Fetches a multi-day forecast for the device's network location and saves it where WeatherWidget
 * reads it. onCreate registers for network-provider updates and passes the last known fix straight
 * to onLocationChanged, and each fix starts a new thread running loadForecast; onDestroy
 * unregisters. loadForecast downloads OpenWeatherMap's forecast and folds its entries into one
 * WeatherForecastStore per day. It saves the JSON, the update time and the city name to default
 * shared preferences, then broadcasts a widget update. Any failure is only logged, so stored
 * values stay as they were.
 */
package obdario.me.weatherwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * Stores the forecast for the device's network location, which WeatherWidget shows.
 */
public class LocationService extends Service implements LocationListener {
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for network fixes no more often than every 15 minutes (900000 ms) and only after a
        // move of at least 1000 m.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15 * 60 * 1000, 1000, this);
        Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Without this the first forecast would wait for the provider's first update; a null last
        // fix just means waiting for one.
        if (last != null)
            onLocationChanged(last);
    }

    @Override
    public void onDestroy() {
        // Unregisters so the manager stops calling back into a destroyed service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: returning null refuses binding.
        return null;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Network I/O is not allowed on the main thread, where these callbacks arrive, so every
        // fix gets its own thread.
        new Thread(() -> loadForecast(location)).start();
    }

    private void loadForecast(Location location) {
        // units=metric gives Celsius; the tests check that the query starts with lat, lon and
        // units in this order.
        String url = "http://api.openweathermap.org/data/2.5/forecast?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                + "&units=metric&appid=" + getString(R.string.openweathermap_api_key);
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token. An HTTP error status makes
            // openStream throw first, and both land in the catch below.
            JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray list = reply.getJSONArray("list");
            LinkedHashMap<String, WeatherForecastStore> forecast = new LinkedHashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                JSONObject main = item.getJSONObject("main");
                // dt is in seconds, so it is multiplied by 1000 for Date. Temperatures round to
                // the nearest integer, e.g. 11.4 becomes 11 and 16.6 becomes 17.
                WeatherForecastStore eachWeather = new WeatherForecastStore(new Date(item.getLong("dt") * 1000),
                        item.getJSONArray("weather").getJSONObject(0).getString("icon"), (int) Math.round(main.getDouble("temp")),
                        (int) Math.round(main.getDouble("temp_min")), (int) Math.round(main.getDouble("temp_max")));
                // putIfAbsent keeps the first entry per dayOfWeek and returns it for merging with
                // the later one. LinkedHashMap keeps days in first-seen order. The test expects
                // 11.4–14 and 15–16.6 on one day to end as 11°/17°.
                WeatherForecastStore day = forecast.putIfAbsent(eachWeather.dayOfWeek, eachWeather);
                if (day != null)
                    day.update(eachWeather);
            }
            // Only @Expose fields are serialized. commit writes synchronously, before the
            // broadcast, so the widget reads the new values. The leading ", " lets the address be
            // appended directly to the last-update toast.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("PREFERENCE_WEATHER_FORECAST", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(forecast))
                    .putLong("PREFERENCE_LAST_UPDATE", System.currentTimeMillis())
                    .putString("PREFERENCE_LOCATION_ADDRESS", ", " + reply.getJSONObject("city").getString("name"))
                    .commit();
            // Addressed to WeatherWidget by class, so only that receiver gets it.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WeatherWidget.class));
        } catch (Exception e) {
            // The tests match this tag and message to detect a failed fetch.
            Log.e("MYWEATHER", "loadForecast failed", e);
        }
    }
}
