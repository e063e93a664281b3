/*
 * A WebChromeClient that stores the context and MainActivity given to it and overrides none of the
 * base behavior.
 */
package app.ui;

import android.content.Context;
import android.webkit.WebChromeClient;

import com.veldaza.app.MainActivity;

public class GameChromeClient extends WebChromeClient {
    public final Context context;
    public final MainActivity activity;

    public GameChromeClient(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }
}
