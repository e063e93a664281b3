/*
 * Holds one shared static ValueCallback whose only action is logging each string result.
 */
package app;

import android.util.Log;
import android.webkit.ValueCallback;

public final class BackCallbacks {
    public static final ValueCallback<String> callback = value -> Log.i("BackCallbacks", "result: " + value);
}
