/*
 * Renders a three-day forecast home-screen widget from the JSON map that is stored in preferences
 * under PREFERENCE_WEATHER_FORECAST. The work runs through updateWidget, which is called from
 * onUpdate and again from onReceive. updateWidget first starts LocationService if location
 * permission is granted and the service is not running. It then handles one of two click actions
 * that the widget broadcasts to itself through getPendingSelfIntent, and finally rebuilds every
 * instance's views. onEnabled and onDisabled start and stop the same service when the first
 * instance is added and the last is removed.
 */
package obdario.me.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Implementation of App Widget functionality.
 */
public class WeatherWidget extends AppWidgetProvider {
    private static final int REQUEST_CODE = 0;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A null intent skips the click handling, so only the service check and the redraw run.
        updateWidget(context, appWidgetManager, null);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // super dispatches the standard widget callbacks, including onUpdate, and every broadcast
        // but the last instance's removal is then rendered again here.
        super.onReceive(context, intent);
        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidget(context, appWidgetManager, intent);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, Intent intent) {
        ComponentName thisWidget = new ComponentName(context, WeatherWidget.class);
        Log.d("MYWEATHER", "isMyServiceRunning: " + Utils.isMyServiceRunning(LocationService.class, context));
        // Checking whether the service runs keeps every redraw from sending another start command.
        if (Utils.checkPermission(context) && !Utils.isMyServiceRunning(LocationService.class, context)) {
            Log.d("MYWEATHER", "updateWidget: try to start service");
            context.startService(new Intent(context, LocationService.class));
        }

        if (intent != null) {
            Log.d("MYWEATHER", "INTENT: " + intent.getAction());
            // The action strings compared here, trailing space included, must equal the ones
            // passed to getPendingSelfIntent.
            if ("onNoDataTextClick ".equals(intent.getAction())) {
                Intent intentNetwork = new Intent(context, NetworkSwitchActivity.class);
                // The context here does not belong to an Activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start one.
                intentNetwork.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentNetwork);
                Log.d("MYWEATHER", "updateWidget: " + Utils.isContainsPreference(context, "PREFERENCE_WEATHER_FORECAST"));
            } else if ("onContainerClick ".equals(intent.getAction())) {
                // The default of 0 means no update has been stored yet, and in that case no toast
                // is shown.
                long last = Utils.getLongPreference(context, "PREFERENCE_LAST_UPDATE", 0L);
                if (last > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(last);

                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm");
                    String address = Utils.getStringPreference(context, "PREFERENCE_LOCATION_ADDRESS");
                    // The address is appended directly after the formatted time, e.g. "12.03.21
                    // 15:40" followed by the address text.
                    Toast.makeText(context, context.getResources().getString(R.string.last_update) + " " + formatter.format(cal.getTime()) + address, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The map starts empty so that the lookups below still work when nothing is stored; Gson
        // replaces it when the preference exists.
        HashMap<String, WeatherForecastStore> forecast = new LinkedHashMap<String, WeatherForecastStore>();
        boolean isWeatherData = false;
        Gson gson = new Gson();
        if (Utils.isContainsPreference(context, "PREFERENCE_WEATHER_FORECAST")) {
            isWeatherData = true;
            forecast = gson.fromJson(Utils.getStringPreference(context, "PREFERENCE_WEATHER_FORECAST"), new TypeToken<HashMap<String, WeatherForecastStore>>() {
            }.getType());
        }
        Log.d("MYWEATHER", "isWeatherData: " + isWeatherData);
        Log.d("MYWEATHER", "forecast: " + forecast);
        // Every instance of this provider gets an identical rendering.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {
            // A fresh RemoteViews is built per widget, so each update must set all visibility,
            // text and click handlers again.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

            if (Utils.isNetworkConnected(context)) {
                showWeather(remoteViews);
            } else {
                hideWeather(remoteViews);
            }

            // This branch overrides the network-based visibility set just above: stored data
            // always shows the forecast, and missing data always shows the no-data view.
            if (isWeatherData) {
                showWeather(remoteViews);

                // The keys use the same "EEE" pattern as WeatherForecastStore.dayOfWeek; on a
                // Monday in an English locale they come out as Mon, Tue and Wed. Days missing from
                // the map leave their slot's views unchanged.
                Calendar cal = Calendar.getInstance();
                final SimpleDateFormat sf = new SimpleDateFormat("EEE");

                Date now = new Date();
                cal.setTime(now);
                String today = sf.format(now);
                cal.add(Calendar.DATE, 1);
                String tomorrow = sf.format(cal.getTime());
                cal.add(Calendar.DATE, 1);
                String dayAfterTomorrow = sf.format(cal.getTime());

                // Today
                if (forecast.containsKey(today)) {
                    WeatherForecastStore store = forecast.get(today);
                    remoteViews.setTextViewText(R.id.tvWeatherForecast1Day, store.dayOfWeek);
                    remoteViews.setTextViewText(R.id.tvWeatherForecast1MinMaxTemp, store.getTempMinMaxWithDegree());
                    remoteViews.setImageViewResource(R.id.ivWeatherForecast1Icon, store.getIcon(context));
                }
                // Tomorrow
                if (forecast.containsKey(tomorrow)) {
                    WeatherForecastStore store = forecast.get(tomorrow);
                    remoteViews.setTextViewText(R.id.tvWeatherForecast2Day, store.dayOfWeek);
                    remoteViews.setTextViewText(R.id.tvWeatherForecast2MinMaxTemp, store.getTempMinMaxWithDegree());
                    remoteViews.setImageViewResource(R.id.ivWeatherForecast2Icon, store.getIcon(context));
                }
                // Day after tomorrow
                if (forecast.containsKey(dayAfterTomorrow)) {
                    WeatherForecastStore store = forecast.get(dayAfterTomorrow);
                    remoteViews.setTextViewText(R.id.tvWeatherForecast3Day, store.dayOfWeek);
                    remoteViews.setTextViewText(R.id.tvWeatherForecast3MinMaxTemp, store.getTempMinMaxWithDegree());
                    remoteViews.setImageViewResource(R.id.ivWeatherForecast3Icon, store.getIcon(context));
                }

                // Tapping the forecast broadcasts "onContainerClick " back to this provider, which
                // then shows the last-update toast.
                remoteViews.setOnClickPendingIntent(R.id.container, getPendingSelfIntent(context, "onContainerClick "));
            } else {
                hideWeather(remoteViews);
                // Tapping the no-data text broadcasts "onNoDataTextClick ", which opens
                // NetworkSwitchActivity.
                remoteViews.setOnClickPendingIntent(R.id.tvNoData, getPendingSelfIntent(context, "onNoDataTextClick "));
            }
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("MYWEATHER", "onDisabled");
        // The service is only stopped when permission is held, mirroring the condition under which
        // it was started.
        if (Utils.checkPermission(context)) {
            context.stopService(new Intent(context, LocationService.class));
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("MYWEATHER", "onEnabled");
        if (Utils.checkPermission(context)) {
            context.startService(new Intent(context, LocationService.class));
        }
    }


    /**
     * Shows the forecast rows and hides the no-data view; hideWeather below does the exact
     * opposite.
     */
    private static void showWeather(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.llForecast1, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.llForecast2, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.llNoData, View.GONE);
    }

    private static void hideWeather(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.llForecast1, View.GONE);
        remoteViews.setViewVisibility(R.id.llForecast2, View.GONE);
        remoteViews.setViewVisibility(R.id.llNoData, View.VISIBLE);
    }

    /**
     * Builds a broadcast addressed explicitly to this provider. Intents that differ only in action
     * count as different PendingIntents, so the two click actions do not overwrite each other
     * despite sharing REQUEST_CODE.
     */
    public static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, WeatherWidget.class);

        intent.setAction(action);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
    }


}
