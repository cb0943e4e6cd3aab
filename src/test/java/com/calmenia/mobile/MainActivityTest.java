/*
 * Robolectric tests of MainActivity covering four behaviours: the home page load with its WebView
 * settings, the update check with its download, back-key navigation with an exit prompt, and
 * installing a finished download. A local HttpServer serves the update metadata, and a JVM-wide
 * URL handler sends every https request to it. The static metadata field is written by the test
 * thread before each activity starts and read on the server's handler thread. Each test goes
 * through start(), which waits for the background check and then drains the main looper so that
 * any resulting dialog exists before assertions run.
 */
package com.calmenia.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BASE = "https://preview.filmsite.example";
    private static final String HOME = BASE + "/tv-lite";
    private static final String APK_URL = BASE + "/downloads/calmenia-lite-112.apk";
    /**
     * The two documents differ only in versionCode, so whether a prompt appears can depend on
     * nothing else in the metadata.
     */
    private static final String UPDATE = "{\"versionCode\":112,\"downloadUrl\":\"" + APK_URL + "\"}";
    private static final String NO_UPDATE = "{\"versionCode\":111,\"downloadUrl\":\"" + APK_URL + "\"}";

    private static HttpServer server;
    /**
     * Volatile because the test thread writes it and the HttpServer's handler thread reads it.
     */
    private static volatile String metadata;

    // The metadata is served on this machine: every https request the app makes reaches this server.
    @BeforeClass
    public static void serveMetadataHere() throws IOException {
        // Port 0 lets the OS choose a free port; the handler below reads the real port back
        // through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the path is matched, because the redirect below forwards u.getFile() and drops the
        // original host.
        server.createContext("/downloads/domains/preview.filmsite.example/update-lite.json", exchange -> {
            byte[] body = metadata.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The factory can be installed only once per JVM, hence the class-level setup; returning
        // null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), u.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopServer() { server.stop(0); }

    private static MainActivity start(String served) throws Exception {
        // Set before the activity is built so the update check started during setup reads this
        // document.
        metadata = served;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AsyncTask runs its tasks one after another, so this one ends after the update check.
        FutureTask<Void> afterCheck = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterCheck);
        // The timeout makes a stuck check fail the test with a TimeoutException instead of hanging
        // the run.
        afterCheck.get(20, TimeUnit.SECONDS);
        // Runs main-thread work the finished task posted, such as showing the update dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        // Assumes the activity's content view is the WebView itself; any other root view fails
        // here with a ClassCastException.
        return (WebView) shadowOf(activity).getContentView();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click handler posted, so its effects are visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(MainActivity activity) {
        // Only a key-down event is sent; the test expects the activity to react to that alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensTheConfiguredHomePage() throws Exception {
        MainActivity activity = start(NO_UPDATE);
        WebView webView = webView(activity);
        String opened = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity opened " + opened);

        assertEquals(HOME, opened);
        WebSettings s = webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Robolectric loads no real pages, so the page-finished callback is invoked by hand to
        // trigger the style injection.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("mm-style"));
    }

    @Test
    public void updateAboveThisVersionPromptsAndDownloadEnqueuesIt() throws Exception {
        // A first activity with the lower versionCode must show no dialog; a second activity in
        // the same test then gets the higher one.
        start(NO_UPDATE);
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity activity = start(UPDATE);
        AlertDialog prompt = latestDialog();
        assertEquals("Update Available", shadowOf(prompt).getTitle().toString());
        click(prompt, AlertDialog.BUTTON_POSITIVE);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());
        // The request must target a fixed file name under Download, which the install test below
        // relies on.
        assertTrue(request.getDestination().getPath().endsWith("/Download/update-lite.apk"));
    }

    @Test
    public void backGoesBackAndOnAHomePageAsksBeforeExiting() throws Exception {
        MainActivity activity = start(NO_UPDATE);
        WebView webView = webView(activity);
        // History becomes search, home, watch/42, with watch/42 current.
        shadowOf(webView).pushEntryToHistory(BASE + "/search");
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(BASE + "/watch/42");

        // From watch/42, back returns to HOME with no prompt.
        pressBack(activity);
        assertEquals(HOME, webView.getUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // On HOME, back does not go on to search; it stays and asks to exit instead.
        pressBack(activity);
        assertEquals(HOME, webView.getUrl());
        assertEquals("Exit app?", shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        pressBack(activity);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedDownloadInstallsOnlyThisAppSignedLikeIt() throws Exception {
        // A temporary directory stands in as external storage so the download destination is a
        // real file the test can inspect.
        File storage = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        File apk = new File(storage, "Download/update-lite.apk");
        apk.getParentFile().mkdirs();
        // Creates a file already at the destination name before the update is accepted.
        apk.createNewFile();
        MainActivity activity = start(UPDATE);
        // A previous update left in Downloads would make the new one land under another name.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The test expects the old file to be removed when the download is enqueued.
        assertFalse(apk.exists());

        // The device's part: the downloaded file, what it parses as, and the installed app's signatures.
        apk.createNewFile();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Signatures are hex strings, so 0a0b and 0c0d below are two distinct signatures.
        pm.getInternalMutablePackageInfo("com.calmenia.mobile").signatures = new Signature[] {new Signature("0a0b")};

        // Three rejections: id 7 is not the download the test treats as enqueued (id 0), the next
        // has the wrong signature, the third the wrong package.
        archive(pm, apk, "com.calmenia.mobile", "0a0b");
        downloadComplete(activity, 7);
        assertNull(shadowOf(activity).getNextStartedActivity());
        archive(pm, apk, "com.calmenia.mobile", "0c0d");
        downloadComplete(activity, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        archive(pm, apk, "com.other.app", "0a0b");
        downloadComplete(activity, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only a matching package name, a matching signature and the expected id together start
        // the install.
        archive(pm, apk, "com.calmenia.mobile", "0a0b");
        downloadComplete(activity, 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over through a content URI from the app's provider rather than a file
        // path.
        assertEquals("content://com.calmenia.mobile.provider/downloads/update-lite.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking checks that these two flags are set while tolerating any others.
        assertEquals(flags, install.getFlags() & flags);
    }

    private static void archive(ShadowPackageManager pm, File apk, String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        // Replaces any earlier registration, so each call redefines what the same APK path parses
        // as.
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private static void downloadComplete(MainActivity activity, long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast to the activity's receiver before the caller checks
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
