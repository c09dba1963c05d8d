/*
 * Has no screen of its own: onCreate launches the wireless settings and finishes at once.
 */
package obdario.me.weatherwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens the wireless settings, where the user can switch the network on.
 */
public class NetworkSwitchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        finish();
    }
}
