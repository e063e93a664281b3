/*
 * Robolectric tests that drive the androidJs bridge taken from a launched activity's main WebView,
 * running queued main-looper work before each check. They cover the storage-permission gate, a
 * real download from a local HTTP server through to the installer intent, pay URL routing, and the
 * logout overlay's hold on the back key. Each test builds its own activity through
 * MainActivityTest.launch, which marks consent as already given.
 */
package com.veldaza.app;

import static android.os.Looper.getMainLooper;
import static com.veldaza.app.MainActivityTest.lastScript;
import static com.veldaza.app.MainActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.permission.StoragePermissionDialog;
import app.ui.JsBridge;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * launch skips the consent dialog, so the WebViews and bridge already exist here.
     */
    private final MainActivity activity = launch().get();
    private final JsBridge bridge = (JsBridge) shadowOf(activity.mainWebView).getJavascriptInterface("androidJs");
    private final ShadowApplication application = shadowOf(activity.getApplication());

    /**
     * Calls download without a storage grant; the port-1 URL is never fetched, because the dialog
     * path returns first. Idling runs the posted dialog show.
     */
    private StoragePermissionDialog permissionDialog() {
        bridge.download("http://127.0.0.1:1/game.apk");
        shadowOf(getMainLooper()).idle();
        return (StoragePermissionDialog) activity.getFragmentManager().findFragmentByTag("storage_permission");
    }

    @Test
    public void downloadAsksForStorageFirst() {
        // A placeholder URL returns before the permission check, so no dialog is added.
        bridge.download("undefined");
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("storage_permission"));

        // OK sends the user to this app's system settings page rather than a runtime prompt.
        permissionDialog().okButton.performClick();
        Intent settings = application.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.veldaza.app", settings.getDataString());

        // A second call shows a new dialog; cancel only removes it and starts no activity.
        StoragePermissionDialog dialog = permissionDialog();
        dialog.cancelButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void downloadSavesFileReportsProgressAndInstalls() throws Exception {
        // A fixed seed makes the content repeatable; 200,000 bytes takes many 8192-byte reads, so
        // several progress steps are broadcast.
        byte[] game = new byte[200_000];
        new Random(7).nextBytes(game);
        // Port 0 asks for any free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, game.length);
            exchange.getResponseBody().write(game);
            exchange.close();
        });
        server.start();
        try {
            // The grant takes download past the gate straight to the fetch thread.
            application.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
            bridge.download("http://127.0.0.1:" + server.getAddress().getPort() + "/files/game.apk");
            Intent install = null;
            // Polls for up to 10 s, draining the main looper every 20 ms. The fetch runs on its
            // own thread, and only its posted work starts the installer.
            for (long end = System.currentTimeMillis() + 10_000; install == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(getMainLooper()).idle();
                install = application.getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer gets a FileProvider content URI for downloads/game.apk, not a file
            // path.
            assertEquals("content://com.veldaza.app.fileprovider/downloads/game.apk", install.getDataString());
            // Byte-for-byte match shows every buffer was written in order.
            assertArrayEquals(game, Files.readAllBytes(new File(activity.downloadDir, "game.apk").toPath()));
            // The last script comes from the final 100 broadcast, sent once the file is closed.
            assertEquals("javascript:refreshProcess(100)", lastScript(activity.mainWebView));
        } finally {
            // Stops with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void payPageStaysInPayViewAndHandsAppSchemesOn() {
        bridge.pay("https://pay.example/order/1");
        shadowOf(getMainLooper()).idle();
        // pay loads the URL into the pay WebView once the looper runs.
        assertEquals("https://pay.example/order/1", shadowOf(activity.payWebView).getLastLoadedUrl());

        String alipay = "alipays://platformapi/startapp?appId=1";
        // A non-web scheme is taken (true) and handed on as ACTION_VIEW with the URL unchanged.
        assertTrue(shadowOf(activity.payWebView).getWebViewClient().shouldOverrideUrlLoading(activity.payWebView, alipay));
        Intent payApp = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payApp.getAction());
        assertEquals(alipay, payApp.getDataString());
        // Web URLs return false and stay in the pay view.
        assertFalse(shadowOf(activity.payWebView).getWebViewClient().shouldOverrideUrlLoading(activity.payWebView, "https://pay.example/done"));
    }

    @Test
    public void logoutPageTakesTheBackKeyUntilClosed() {
        // On a detail page, back without the overlay would run history.back.
        activity.mainWebView.loadUrl("https://play.example/#/detail/7");
        bridge.logout("https://play.example/#/logout");
        shadowOf(getMainLooper()).idle();
        assertEquals("https://play.example/#/logout", shadowOf(activity.logoutWebView).getLastLoadedUrl());
        activity.onBackPressed();
        // With the overlay up, back goes to its page as confirmLogout instead.
        assertEquals("javascript:confirmLogout()", lastScript(activity.logoutWebView));

        ((JsBridge) shadowOf(activity.logoutWebView).getJavascriptInterface("androidJs")).closeLogout();
        // After the close runs, logoutWebView is null and back reaches the main page again.
        shadowOf(getMainLooper()).idle();
        assertNull(activity.logoutWebView);
        activity.onBackPressed();
        assertEquals("javascript:history.back()", lastScript(activity.mainWebView));
    }
}
