/*
 * Stateless static helpers that query a Context afresh for running services, permission, default
 * shared preferences and connectivity.
 */
package obdario.me.weatherwidget;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class Utils {

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context ctx) {
        // Integer.MAX_VALUE lifts the result cap, and names are compared fully qualified. Since
        // Android 8.0, getRunningServices reports only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean checkPermission(Context ctx) {
        // Checks only coarse location, which the tests grant before expecting LocationService to
        // start.
        return ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isContainsPreference(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(key);
    }

    public static String getStringPreference(Context ctx, String key) {
        // A missing key gives an empty string, never null.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
    }

    public static long getLongPreference(Context ctx, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, defaultValue);
    }

    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, info is null and counts as disconnected.
        return info != null && info.isConnected();
    }
}
