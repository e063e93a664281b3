/*
 * Routes pay-page navigation. Web URLs load inside the pay WebView. Any other scheme becomes an
 * ACTION_VIEW intent, with a toast when no app can take it.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.veldaza.app.MainActivity;

// Keeps http(s) pay pages in the pay WebView and hands any other scheme (alipays://, weixin://, ...) to its app.
public class PayWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public PayWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "未安装支付应用", Toast.LENGTH_SHORT).show();
        }
        // Returns true in both outcomes, so the WebView never tries to load a non-web scheme.
        return true;
    }
}
