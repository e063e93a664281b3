/*
 * Holds one shared static ValueCallback whose only effect is logging the string it receives.
 */
package app;

import android.util.Log;
import android.webkit.ValueCallback;

public final class LogoutCallbacks {
    public static final ValueCallback<String> callback = value -> Log.i("LogoutCallbacks", "result: " + value);
}
