package device;

import android.app.Activity;

/**
 * Stand-in for the device's home screen, which comes up on HOME and when the last activity
 * finishes.
 */
public class HomeActivity extends Activity {
}
