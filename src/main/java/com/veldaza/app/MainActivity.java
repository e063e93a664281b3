/*
 * Hosts the game web app in a WebView and passes system events on to it. On first run onCreate
 * shows a welcome dialog. Otherwise it calls setUpWebViews, which finds the channel ids, loads or
 * creates a stored device id, builds the game URL, and sets up the main and payment WebViews and
 * the download-progress receiver. Download broadcasts, back presses and resumes of detail pages
 * become calls to JavaScript functions in the page. On first run the permission requests are
 * chained: phone state first, then storage. The static statsHelper is replaced on every onCreate.
 */
package com.veldaza.app;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.BackCallbacks;
import app.JsResultCallbacks;
import app.LogoutCallbacks;
import app.install.DeviceUuidLock;
import app.params.AppParams;
import app.params.AppParamsHolder;
import app.permission.ActivityHolder;
import app.stats.helper.AppStatsHelper;
import app.ui.GameChromeClient;
import app.ui.GameWebViewClient;
import app.ui.JsBridge;
import app.ui.PayWebViewClient;
import app.ui.WelcomeDialog;

import sdk.apk.ApkReader;
import sdk.channel.ChannelInfo;
import sdk.channel.ChannelLog;
import sdk.config.ChannelConfig;
import sdk.utils.AppUtils;

import com.veldaza.space.app.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so other classes read it without a reference to this Activity; each onCreate
     * overwrites it.
     */
    public static AppStatsHelper statsHelper;
    public GameChromeClient chromeClient;
    public String downloadDir;
    public String gameUrl;
    public ActivityHolder activityHolder;
    /**
     * When true, back presses go to logoutWebView instead of the main page.
     */
    public boolean logoutMode;
    public WebView mainWebView;
    public WebView payWebView;
    public WebView logoutWebView;
    public String tag = MainActivity.class.getSimpleName();
    /**
     * Read from the "share" preferences and true when no value is stored; it decides whether
     * setUpWebViews runs from onCreate and whether permissions are requested.
     */
    public boolean firstRun;
    public Handler handler = new Handler();
    public int pendingCount = 0;
    public String pendingValue;
    /**
     * Maps a download URL to its last reported percent. It is a concurrent map, and an entry is
     * removed once it reaches 100, so only unfinished downloads remain.
     */
    public Map<String, Integer> downloadProgress = new ConcurrentHashMap();
    /**
     * Forwards download progress broadcasts to the page; it is registered in setUpWebViews.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                // A broadcast without "finished" counts as 0 percent.
                int progress = intent.getIntExtra("finished", 0);
                String downloadUrl = intent.getStringExtra("url");
                MainActivity.this.downloadProgress.put(downloadUrl, progress);
                Log.i(MainActivity.this.tag, "下载进度：" + progress);
                // mainWebView is set before this receiver is registered, so it is non-null here.
                MainActivity.this.mainWebView.evaluateJavascript("javascript:refreshProcess(" + progress + ")", JsResultCallbacks.callback);
                if (progress == 100) {
                    MainActivity.this.downloadProgress.remove(downloadUrl);
                }
            }
        }
    };
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    public long backPressedTimestamp = 0;

    @Override
    public void onBackPressed() {
        WebView webView;
        ValueCallback<String> callback;
        String javaScript;
        // In logout mode the logout page decides, through confirmLogout(), what a back press does.
        if (this.logoutMode) {
            webView = this.logoutWebView;
            callback = LogoutCallbacks.callback;
            javaScript = "javascript:confirmLogout()";
        } else {
            // mainWebView is null while the first-run welcome dialog is showing, so only
            // double-press exit is offered.
            if (this.mainWebView == null) {
                // Two presses within 2000 ms exit. For example, a press at 10000 ms shows the
                // toast; a press at 11500 ms gives 1500 and exits, while one at 12500 ms gives
                // 2500, shows the toast again and resets the timestamp.
                if (System.currentTimeMillis() - this.backPressedTimestamp <= 2000) {
                    System.exit(0);
                    return;
                } else {
                    Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    this.backPressedTimestamp = System.currentTimeMillis();
                    return;
                }
            }
            String webUrl = this.mainWebView.getUrl();
            // These URL fragments mark top-level pages, where back offers exit instead of
            // navigating.
            boolean isHomePage = webUrl.contains("/index") || webUrl.contains("/home/gameList") || webUrl.contains("/home/topPage") || webUrl.contains("/home/me");
            if (isHomePage) {
                if (System.currentTimeMillis() - this.backPressedTimestamp <= 2000) {
                    System.exit(0);
                    return;
                } else {
                    Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    this.backPressedTimestamp = System.currentTimeMillis();
                    return;
                }
            }
            webView = this.mainWebView;
            callback = BackCallbacks.callback;
            // On inner pages, back navigates the page's own history instead of closing the
            // Activity.
            javaScript = "javascript:history.back()";
        }
        // Runs asynchronously; the result goes to the chosen callback.
        webView.evaluateJavascript(javaScript, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.layout_main);

        this.chromeClient = new GameChromeClient(this, this);
        // Downloads go to a "veldaza/downloads" folder under the app's private external files
        // directory.
        this.downloadDir = getExternalFilesDir((String) null).getAbsolutePath() + "/veldaza/downloads/";
        this.activityHolder = new ActivityHolder(this);
        statsHelper = new AppStatsHelper(this);

        // Default true means a fresh install counts as the first run.
        this.firstRun = getSharedPreferences("share", MODE_PRIVATE).getBoolean("firstRun", true);
        if (this.firstRun) {
            // On first run the WebViews are not set up here, so they stay null until setUpWebViews
            // is called; the null checks in onBackPressed, onResume and onDestroy allow for this.
            new WelcomeDialog(this).show();
        }
        else {
            setUpWebViews();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    /**
     * Works out the channel ids, loads or creates the device id, builds the game URL, sets up both
     * WebViews and registers the download receiver. AppParamsHolder.params must be set before this
     * is called.
     */
    public void setUpWebViews() {
        AppParams params = AppParamsHolder.params;
        Objects.requireNonNull(params);
        Map<String, String> map = null;
        String path = null;
        ChannelInfo channelInfo = null;
        try {
            // sourceDir is the path of the installed APK, which carries the channel data.
            ApplicationInfo applicationInfo = getApplicationInfo();
            if (applicationInfo != null) {
                path = (String) applicationInfo.sourceDir;
            }

        } catch (Throwable e) {
            path = null;
        }
        if (!TextUtils.isEmpty(path)) {
            try {
                // A null result means the APK has no channel JSON, and channelInfo stays null.
                String channelJson = AppUtils.readChannelJson(new File(path));
                if (channelJson != null){
                    JSONObject json = new JSONObject(channelJson);
                    Iterator<String> keys = json.keys();
                    map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        // Each value is read with getString, so nested JSON is flattened to its
                        // string form.
                        map.put(key, json.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON is treated the same as no channel data.
                map = null;
            }
            if (map != null) {
                // The "channel" key becomes the channel id and the other keys stay as extras; for
                // example {"channel":"7","a":"b"} gives channel "7" with extras {a=b}.
                String channelValue = map.get("channel");
                map.remove("channel");
                channelInfo = new ChannelInfo(channelValue, map);
            }
        }
        String logTag = ChannelLog.tag;
        String channelId;
        if (channelInfo == null) {
            Log.i(logTag, "channelInfo is null, return default channel 1");
            // With no channel data the local channel id defaults to "1".
            channelId = "1";
        } else {
            Log.i(logTag, "return channel value: " + channelInfo.channel);
            channelId = channelInfo.channel;
        }
        params.channelId = channelId;
        params.sdkVersion = "2.0";
        String udid = null;
        // Locking the class object stops two concurrent callers from each creating and saving a
        // different id.
        synchronized (DeviceUuidLock.class) {
            SharedPreferences sharedPreferences = getSharedPreferences("device_uuid_info", MODE_PRIVATE);
            String savedUuid = sharedPreferences.getString("uuid", "");
            // An id is created only when none is stored; after that the saved value is reused
            // until the app data is cleared.
            if (TextUtils.isEmpty(savedUuid)) {
                StringBuilder builder = new StringBuilder();
                //UUID生成
                builder.append(UUID.randomUUID().toString());
                builder.append(File.separator).append(Build.DEVICE);
                builder.append(File.separator).append(Build.BRAND);
                builder.append(File.separator).append(Build.MODEL);
                builder.append(File.separator).append(Build.MANUFACTURER);

                // A name-based (MD5) UUID of a random UUID joined with device fields; because of
                // the random part a new id is not reproducible once the stored one is lost.
                String uuid = UUID.nameUUIDFromBytes(builder.toString().getBytes(Charset.defaultCharset())).toString();
                if (TextUtils.isEmpty(uuid)) {
                    uuid = UUID.randomUUID().toString();
                }
                // apply() writes asynchronously, so savedUuid is also set directly for immediate
                // use.
                sharedPreferences.edit().putString("uuid", uuid).apply();
                savedUuid = uuid;
            }
            udid = savedUuid;
        }
        params.udid = udid;

        if (!AppUtils.initialized) {
            // The flag is set before the read, so a failed read is not retried and channelCode
            // stays null, which becomes an empty ks channel.
            AppUtils.initialized = true;
            try {
                String apkPath = getApplicationInfo().sourceDir;
                AppUtils.channelCode = ApkReader.readChannel(new File(apkPath));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        String ksChannel = AppUtils.channelCode == null ? "" : AppUtils.channelCode;

        if (!ChannelConfig.loaded) {
            // The config is loaded at most once per process, guarded by this static flag.
            ChannelConfig.load(this);
            ChannelConfig.loaded = true;
        }
        String dyChannel = "";
        // Uses the first non-empty of the two stored config strings, or empty when both are empty.
        String configJson = !TextUtils.isEmpty(ChannelConfig.configValues[0]) ? ChannelConfig.configValues[0] : !TextUtils.isEmpty(ChannelConfig.configValues[1]) ? ChannelConfig.configValues[1] : "";
        Map<String, String> channelMap = null;
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject configObject = new JSONObject(configJson);
                Iterator<String> configKeys = configObject.keys();
                Map<String, String> parsedMap = new HashMap<>();
                while (configKeys.hasNext()) {
                    String configKey = configKeys.next().toString();
                    parsedMap.put(configKey, configObject.getString(configKey));
                }
                channelMap = parsedMap;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String humeChannel = "";
        if (channelMap != null && channelMap.size() > 0) {
            // A missing "hume_channel_id" key gives null, which the next isEmpty check treats as
            // empty.
            humeChannel = channelMap.get("hume_channel_id");
        }
        if (!TextUtils.isEmpty(humeChannel)) {
            dyChannel = humeChannel;
        }
        Log.i(this.tag, "本地渠道：" + params.channelId + " ks渠道：" + ksChannel + " dy渠道： " + dyChannel);
        // The dy channel wins over the ks channel; when both are empty thirdChannel is sent empty.
        String channelCode = !TextUtils.isEmpty(dyChannel) ? dyChannel : ksChannel;
        // params.device and params.systemVersion come from the params object set elsewhere, and
        // systemVersion must be non-null; its spaces become underscores, so "Android 13" is sent
        // as "Android_13".
        this.gameUrl = "https://play.example/#/index?device=" + params.device + "&systemVersion=" + params.systemVersion.replace(" ", "_") + "&udid=" + params.udid + "&sdkVersion=" + params.sdkVersion + "&from=android_box&channelId=" + params.channelId + "&thirdChannel=" + channelCode + "&version=1.0";
        Log.i(this.tag, "游戏页面URL：" + this.gameUrl);
        this.mainWebView = findViewById(R.id.webview);
        WebSettings webSettings = this.mainWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        this.mainWebView.loadUrl(this.gameUrl);
        // The page reaches JsBridge as window.androidJs.
        this.mainWebView.addJavascriptInterface(new JsBridge(this), "androidJs");
        this.mainWebView.setDrawingCacheEnabled(true);
        this.mainWebView.setWebViewClient(new GameWebViewClient(this));
        this.mainWebView.setWebChromeClient(this.chromeClient);
        this.mainWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Remote WebView debugging is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // A separate WebView for payment pages, with only JavaScript, DOM storage and popups
        // enabled.
        this.payWebView = findViewById(R.id.webview_pay);
        WebSettings webSettings2 = this.payWebView.getSettings();
        webSettings2.setJavaScriptEnabled(true);
        webSettings2.setDomStorageEnabled(true);
        webSettings2.setJavaScriptCanOpenWindowsAutomatically(true);
        this.payWebView.setDrawingCacheEnabled(true);
        this.payWebView.setWebViewClient(new PayWebViewClient(this));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE");
        // Only senders holding this permission can deliver ACTION_UPDATE to the receiver.
        registerReceiver(this.updateReceiver, intentFilter, "com.veldaza.app.permission.UPDATE", null);
        if (this.firstRun) {
            // First-run permission chain: phone state with request code 101; its result then
            // triggers the storage request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 101);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each WebView may be null if setUpWebViews never ran or the logout view was never
        // created.
        if (this.mainWebView != null) {
            this.mainWebView.destroy();
        }
        if (this.payWebView != null) {
            this.payWebView.destroy();
        }
        if (this.logoutWebView != null) {
            this.logoutWebView.destroy();
        }
        // payWebView is set in setUpWebViews just before the receiver is registered, so a non-null
        // value is taken to mean registration happened.
        if (this.payWebView != null) {
            unregisterReceiver(this.updateReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 101 the storage request (code 100) follows whether or not phone state was
        // granted; only the permission name is checked.
        if (requestCode == 101) {
            for (int index = 0; index < permissions.length; index++) {
                if (permissions[index].equals("android.permission.READ_PHONE_STATE")) {
                    if (this.firstRun) {
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                    }
                }
            }
            // Request 101 ends here, so the reload check below never sees it.
            return;
        }
        for (int index = 0; index < permissions.length; index++) {
            // For other requests, such as 100, the page reloads when the package-query permission
            // is granted.
            if (permissions[index].equals("android.permission.QUERY_ALL_PACKAGES") && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                this.mainWebView.reload();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(this.tag, "onResume执行了");
        // Returning to a detail page asks it to refresh its app info.
        if (this.mainWebView != null && this.mainWebView.getUrl().contains("/detail/")) {
            this.mainWebView.evaluateJavascript("javascript:refreshAppInfo()", null);
        }
    }

    /**
     * True for null, the empty string, and the literal strings "null" and "undefined" that a page
     * may send as text; for example "undefined" gives true and " " gives false.
     */
    public final boolean isNullOrPlaceholder(String s) {
        return s == null || "".equals(s) || "null".equals(s) || "undefined".equals(s);
    }
}
