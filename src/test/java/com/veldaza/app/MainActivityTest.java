/*
 * Robolectric tests of MainActivity. They cover the first-run consent dialog, the game URL built
 * from device values, the device id kept in prefs, channel values read from a generated APK,
 * back-key handling, progress broadcasts, resume and permission-result callbacks, the installer's
 * missing-file case and teardown. launch and lastScript are shared with JsBridgeTest. The channel
 * flags in AppUtils and ChannelConfig are static, so they are reset before each test and again
 * between the launches in channelsOf.
 */
package com.veldaza.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.install.FileOpener;
import app.ui.GameChromeClient;
import app.ui.GameWebViewClient;
import app.ui.JsBridge;
import app.ui.PayWebViewClient;
import app.ui.WelcomeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.config.ChannelConfig;
import sdk.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the generated APK files, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void resetChannelFlags() {
        AppUtils.initialized = false;
        ChannelConfig.loaded = false;
    }

    // A later launch: consent was given on the first one.
    static ActivityController<MainActivity> launch() {
        // commit finishes writing firstRun=false before setup starts, so the WelcomeDialog is
        // skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putBoolean("firstRun", false).commit();
        // setup runs create, start, resume and visible, so the WebViews are built by the time it
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String lastScript(WebView webView) {
        // Runs posted main-thread work first so any pending evaluateJavascript has happened; the
        // result is null when no script ran.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void firstLaunchAsksConsentThenShowsGamePage() {
        // No firstRun flag is stored yet in this test, so the WelcomeDialog shows.
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WelcomeDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Declining finishes the activity before any WebView is made.
        assertTrue(declined.isFinishing());
        assertNull(declined.mainWebView);

        MainActivity agreed = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        // Agreeing stores firstRun=false and sets up the WebViews, which load gameUrl.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(welcome.isShowing());
        assertEquals(agreed.gameUrl, shadowOf(agreed.mainWebView).getLastLoadedUrl());

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No new dialog appears: the latest is still the one from the agreed launch, and the
        // WebView exists at once.
        assertEquals(welcome, ShadowDialog.getLatestDialog());
        assertNotNull(later.mainWebView);
    }

    @Test
    public void gamePageCarriesParamsBridgeAndClients() {
        MainActivity activity = launch().get();
        // The query order is fixed. udid comes from the device_uuid_info prefs, and with no
        // channel data in the APK the values are channelId=1 and an empty thirdChannel.
        String url = "https://play.example/#/index?device=" + Build.MODEL + "&systemVersion=" + Build.VERSION.RELEASE
                + "&udid=" + activity.getSharedPreferences("device_uuid_info", 0).getString("uuid", null)
                + "&sdkVersion=2.0&from=android_box&channelId=1&thirdChannel=&version=1.0";
        assertEquals(url, shadowOf(activity.mainWebView).getLastLoadedUrl());
        // The bridge is registered under androidJs, the name the page calls it by.
        assertTrue(shadowOf(activity.mainWebView).getJavascriptInterface("androidJs") instanceof JsBridge);
        assertTrue(shadowOf(activity.mainWebView).getWebViewClient() instanceof GameWebViewClient);
        assertTrue(shadowOf(activity.mainWebView).getWebChromeClient() instanceof GameChromeClient);
        assertTrue(shadowOf(activity.payWebView).getWebViewClient() instanceof PayWebViewClient);
        // The ACTION_UPDATE progress receiver is registered during launch.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("ACTION_UPDATE")));
    }

    /**
     * Writes a ZIP with the given comment, a classes.dex entry and name/content pairs, then points
     * the app's sourceDir at it and launches. Returns the slice of gameUrl from &channelId= up to
     * &version=.
     */
    private String channelsOf(String comment, String... entries) throws Exception {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.setComment(comment);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // entries alternates name and content, so i steps by 2 and entries[i + 1] is the
            // content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Resetting here lets repeated calls in one test read channel data again from each new
        // APK.
        resetChannelFlags();
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        String url = launch().get().gameUrl;
        // Cuts, for example, &channelId=12&thirdChannel=ks5 out of the full URL.
        return url.substring(url.indexOf("&channelId="), url.indexOf("&version="));
    }

    @Test
    public void channelsComeFromTheApk() throws Exception {
        // The comment's channel gives channelId. When a humechannel entry is present, its
        // hume_channel_id is used for thirdChannel over the trimmed kschannel text.
        assertEquals("&channelId=12&thirdChannel=dy7", channelsOf("{\"channel\":\"12\"}",
                "META-INF/kschannel", " ks5\n", "META-INF/humechannel", "{\"hume_channel_id\":\"dy7\"}"));
        // Without humechannel, the trimmed kschannel content becomes thirdChannel.
        assertEquals("&channelId=12&thirdChannel=ks5", channelsOf("{\"channel\":\"12\"}", "META-INF/kschannel", "ks5"));
        // With no comment and no entries, channelId falls back to 1 and thirdChannel is empty.
        assertEquals("&channelId=1&thirdChannel=", channelsOf(null));
    }

    @Test
    public void deviceIdIsKeptAcrossLaunches() {
        // Both launches share one prefs store in this test, so the stored id is reused rather than
        // made anew.
        String udid = launch().get().gameUrl.split("udid=")[1];
        assertEquals(udid, launch().get().gameUrl.split("udid=")[1]);
    }

    @Test
    public void backKeyGoesBackOrAsksTwiceOnHomePages() {
        // With no consent given, back still shows the same toast as on the game's launch page.
        MainActivity noPage = Robolectric.buildActivity(MainActivity.class).setup().get();
        noPage.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());

        MainActivity activity = launch().get();
        // Clears the earlier toast so the next check sees only a new one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // On the launch page, back only toasts and runs no script.
        assertNull(lastScript(activity.mainWebView));

        activity.mainWebView.loadUrl("https://play.example/#/detail/7");
        activity.onBackPressed();
        // Off the launch page, back runs history.back in the page.
        assertEquals("javascript:history.back()", lastScript(activity.mainWebView));
    }

    @Test
    public void downloadProgressReachesThePage() throws Exception {
        MainActivity activity = launch().get();
        // The receiver passes finished into refreshProcess on the main page.
        activity.sendBroadcast(new Intent("ACTION_UPDATE").putExtra("url", "https://play.example/a.apk").putExtra("finished", 40));
        assertEquals("javascript:refreshProcess(40)", lastScript(activity.mainWebView));
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.other.app";
        shadowOf(activity.getPackageManager()).installPackage(otherApp);
        // A broadcast sent from another package's context is ignored, so the page still shows 40.
        activity.createPackageContext("com.other.app", 0).sendBroadcast(new Intent("ACTION_UPDATE").putExtra("finished", 99));
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:refreshProcess(40)", lastScript(activity.mainWebView));
    }

    @Test
    public void resumeOnDetailPageRefreshesAppInfo() {
        ActivityController<MainActivity> controller = launch();
        controller.get().mainWebView.loadUrl("https://play.example/#/detail/7");
        // Pausing and resuming on a detail page asks the page to refresh its app info.
        controller.pause().resume();
        assertEquals("javascript:refreshAppInfo()", lastScript(controller.get().mainWebView));
    }

    @Test
    public void permissionResultsAskForStorageAndReload() {
        // No stored flag, so agreeing to the dialog starts the permission requests.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The first request after consent is for phone state.
        assertEquals("android.permission.READ_PHONE_STATE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied (-1) result for request 101 leads on to a storage request with code 100.
        activity.onRequestPermissionsResult(101, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{-1});
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A granted (0) result for request 102 reloads the main page exactly once.
        activity.onRequestPermissionsResult(102, new String[]{"android.permission.QUERY_ALL_PACKAGES"}, new int[]{0});
        assertEquals(1, shadowOf(activity.mainWebView).getReloadInvocations());
    }

    // The installer intent for a file that is there is checked by JsBridgeTest's download, the one test that may use
    // FileProvider: its static cache keeps the first test's download folder.
    @Test
    public void installOfMissingFileToasts() {
        MainActivity activity = launch().get();
        // The download folder has no game.apk here, so openFile only toasts and starts nothing.
        FileOpener.openFile(activity, new File(activity.downloadDir, "game.apk"));
        assertEquals("安装文件不存在，请重新下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void teardownBeforeAndAfterConsent() {
        // Destroying before consent, when no WebView exists, must complete without throwing.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        ActivityController<MainActivity> controller = launch();
        WebView mainWebView = controller.get().mainWebView;
        controller.destroy();
        // Destroy tears down both WebViews and unregisters the progress receiver.
        assertTrue(shadowOf(mainWebView).wasDestroyCalled());
        assertTrue(shadowOf(controller.get().payWebView).wasDestroyCalled());
        assertFalse(shadowOf(controller.get().getApplication()).hasReceiverForIntent(new Intent("ACTION_UPDATE")));
    }
}
