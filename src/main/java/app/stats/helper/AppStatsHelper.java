/*
 * Stores only the Activity passed in and has no other state or behavior.
 */
package app.stats.helper;

import android.app.Activity;

public class AppStatsHelper {
    public final Activity activity;

    public AppStatsHelper(Activity activity) {
        this.activity = activity;
    }
}
