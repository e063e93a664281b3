/*
 * Serves the page's androidJs calls. download checks the storage grant, then streams the file on a
 * new thread, broadcasts ACTION_UPDATE progress and opens the installer. pay loads a URL into the
 * pay WebView. logout lays a second WebView over the activity and sets logoutMode, and closeLogout
 * undoes both. The activity fields logoutWebView and logoutMode are shared with MainActivity,
 * which reads them for back handling.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.install.FileOpener;
import app.permission.StoragePermissionDialog;

import com.veldaza.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// What the game page calls as androidJs. Calls arrive on a background thread: view work goes to activity.handler.
public class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void download(String url) {
        // Placeholder values from the page stop here before any dialog is shown; the tests use
        // "undefined".
        if (activity.isNullOrPlaceholder(url)) {
            return;
        }
        // Without the grant, the dialog is shown instead and the download is dropped, so the page
        // must call again once storage is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.handler.post(() -> {
                StoragePermissionDialog dialog = new StoragePermissionDialog();
                dialog.callback = activity.activityHolder;
                dialog.show(activity.getFragmentManager(), "storage_permission");
            });
            return;
        }
        // The network fetch must not run on the bridge thread, so each call starts its own thread.
        new Thread(() -> fetch(url)).start();
    }

    private void fetch(String url) {
        // The file name is the URL's last path segment, so .../files/game.apk is saved as
        // downloadDir/game.apk.
        File file = new File(activity.downloadDir, Uri.parse(url).getLastPathSegment());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // This is -1 when the server sends no length; percent then stays 0 until the final
            // 100.
            int total = connection.getContentLength();
            file.getParentFile().mkdirs();
            // Holds the last percent broadcast; starting at -1 lets 0 go out once.
            int sent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Long arithmetic keeps done*100 from overflowing int. With 200,000 bytes,
                    // 100,000 done gives 50.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only rising values below 100 are sent, so each percent goes out at most
                    // once, and 100 waits until the streams are closed.
                    if (percent > sent && percent < 100) {
                        sent = percent;
                        sendProgress(url, percent);
                    }
                }
            }
            // Sent after try-with-resources has closed the file, so 100 means the file on disk is
            // complete.
            sendProgress(url, 100);
            // Opening the installer starts an activity, so it runs on the main thread.
            activity.handler.post(() -> FileOpener.openFile(activity, file));
        } catch (IOException e) {
            Log.e("JsBridge", "download failed: " + url, e);
            activity.handler.post(() -> Toast.makeText(activity, "下载失败，请重试", Toast.LENGTH_SHORT).show());
        }
    }

    private void sendProgress(String url, int percent) {
        // The activity's ACTION_UPDATE receiver passes finished to the page as refreshProcess(n).
        activity.sendBroadcast(new Intent("ACTION_UPDATE").putExtra("url", url).putExtra("finished", percent));
    }

    @JavascriptInterface
    public void pay(String url) {
        // loadUrl must run on the main thread; PayWebViewClient then decides which URLs stay in
        // the view.
        activity.handler.post(() -> activity.payWebView.loadUrl(url));
    }

    @JavascriptInterface
    public void logout(String url) {
        activity.handler.post(() -> {
            // A fresh full-screen WebView for each call. It gets this same bridge, so its page can
            // call closeLogout.
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, "androidJs");
            activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(url);
            // MainActivity reads these for the back key: while logoutMode is set, back runs
            // confirmLogout in this view.
            activity.logoutWebView = webView;
            activity.logoutMode = true;
        });
    }

    @JavascriptInterface
    public void closeLogout() {
        activity.handler.post(() -> {
            ((ViewGroup) activity.logoutWebView.getParent()).removeView(activity.logoutWebView);
            // The view is destroyed after it is detached, then nulled so that back goes to the
            // main page again.
            activity.logoutWebView.destroy();
            activity.logoutWebView = null;
            activity.logoutMode = false;
        });
    }
}
