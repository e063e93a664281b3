/*
 * Wraps an Activity as a DialogCallback so dialogs can reach it.
 */
package app.permission;

import android.app.Activity;

public class ActivityHolder extends DialogCallback {

    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
