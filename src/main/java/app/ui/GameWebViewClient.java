package app.ui;

import android.webkit.WebViewClient;

import com.veldaza.app.MainActivity;

// With a client set, the WebView keeps every page it is sent to in itself.
public class GameWebViewClient extends WebViewClient {
    public final MainActivity activity;

    /**
     * Only stores the activity; no WebViewClient method is overridden here.
     */
    public GameWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
}
