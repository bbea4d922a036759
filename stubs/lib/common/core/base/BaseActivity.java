/*
 * Stand-in for the maker's utility library (not served by any registry), written for PhotoAlarm:
 * the base of the app's screens. The alarm pages use its support fragment manager.
 */
package lib.common.core.base;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
