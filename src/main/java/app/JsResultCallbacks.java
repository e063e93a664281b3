/*
 * Holds one shared static ValueCallback that writes every string result to the log.
 */
package app;

import android.util.Log;
import android.webkit.ValueCallback;

public final class JsResultCallbacks {
    public static final ValueCallback<String> callback = value -> Log.i("JsResultCallbacks", "result: " + value);
}
