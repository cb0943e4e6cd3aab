/*
 * Wraps a web front end in a full-screen WebView and adds an update check around it. onCreate
 * reads the base URL from the bundled config.json, opens its /tv-lite page and starts
 * UpdateChecker on a background thread to fetch update metadata for that host. If the metadata
 * reports a higher version, the user can download the APK with DownloadManager. The shared
 * downloadId lets the completion receiver recognise that download. The receiver then hands the
 * file to the system installer, but only if the APK's package and signatures match this app. The
 * Back key walks the page history and asks before exiting on the home page.
 */
package com.calmenia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView webView;
    /**
     * Build number compared with the remote versionCode. An update is offered only when the remote
     * value is strictly greater, so 112 triggers a prompt and 111 does not.
     */
    private static final int CURRENT_VERSION = 111;
    
    /**
     * Starts at -1 and is set by startDownload. The receiver compares each completion broadcast's
     * id against it, so it ignores other downloads.
     */
    private long downloadId = -1;
    /**
     * Registered in onCreate for DownloadManager completion broadcasts and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == id) {
                installApk();
            }
        }
    };

    /**
     * Reads the whole asset as UTF-8 text into a buffer sized by available(). Any failure, such as
     * a missing asset, returns null, and callers then keep their default base URL.
     */
    private String loadConfigFromAssets() {
        try {
            InputStream is = getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) { return null; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#050508"));
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets pages start video playback without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies, including third-party ones, are accepted for this WebView, and onPause flushes
        // them to storage.
        cm.setAcceptThirdPartyCookies(webView, true);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // INJECTION CSS PARA ESCONDER OS BOTÕES DE PLAY
                String js = "var mmHide = function() { " +
                    " var css = 'video::-webkit-media-controls-start-playback-button, .vjs-big-play-button, .plyr__poster { display: none !important; opacity: 0 !important; }'; " +
                    " if(!document.getElementById('mm-style')){ var s = document.createElement('style'); s.id='mm-style'; s.innerHTML = css; document.head.appendChild(s); } " +
                    " document.querySelectorAll('video').forEach(v => v.setAttribute('poster', ''));}; mmHide(); var observer = new MutationObserver(mmHide);";
                // Hides the players already on the page, and observing later DOM changes hides those that
                // load after it finishes; the 'mm-style' id keeps the style from being added twice.
                js += "observer.observe(document.body, { childList: true, subtree: true });";
                view.evaluateJavascript(js, null);
            }
        });
        setContentView(webView);

        String baseUrl = "https://preview.filmsite.example";
        String configStr = loadConfigFromAssets();
        if (configStr != null) {
            try {
                JSONObject config = new JSONObject(configStr);
                // A malformed config or a missing key leaves the default base URL in place.
                if (config.has("baseUrl")) baseUrl = config.getString("baseUrl");
            } catch (Exception e) {}
        }

        String startUrl = baseUrl.endsWith("/") ? baseUrl + "tv-lite" : baseUrl + "/tv-lite";
        webView.loadUrl(startUrl);
        
        String host = Uri.parse(baseUrl).getHost();
        String metaUrl = baseUrl + "/downloads/domains/" + host + "/update-lite.json?t=" + System.currentTimeMillis();
        if (host.equals("dev.preview.filmsite.example")) {
            metaUrl = baseUrl + "/downloads/dev/update-lite.json?t=" + System.currentTimeMillis();
        } else if (host.equals("filmsite.example") || host.equals("www.filmsite.example")) {
            metaUrl = baseUrl + "/downloads/update-lite.json?t=" + System.currentTimeMillis();
        }
        // The request runs off the main thread, and the result arrives in onPostExecute on the UI
        // thread.
        new UpdateChecker().execute(metaUrl);
        
        // A failed registration is swallowed, so the activity still starts, but the automatic
        // install after download is lost.
        try { registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); } catch (Exception e) {}
    }

    @Override
    protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override
    protected void onDestroy() { super.onDestroy(); try { unregisterReceiver(onDownloadComplete); } catch (Exception e) {} }

    /**
     * Saves the APK to the public Downloads folder as update-lite.apk, the same path installApk
     * reads later.
     */
    private void startDownload(String url) {
        Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("CalmeNia Lite Update")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update-lite.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // An earlier update left under this name would make the download land under another one.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update-lite.apk").delete();
        // The id returned here is the only link between this download and onDownloadComplete.
        downloadId = dm.enqueue(request);
    }

    /**
     * Opens the system installer for the downloaded file only after it passes the signature check.
     * The file is shared through a FileProvider URI with the authority "<package>.provider" and a
     * read grant.
     */
    private void installApk() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update-lite.apk");
        if (file.exists() && isSignedLikeThisApp(file)) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * signature array equal, element by element and in order, to the installed app's. An
     * unparsable file, another package or missing signatures all give false.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) { return false; }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = webView.getUrl();
            String baseUrl = "https://preview.filmsite.example";
            // Resolves the base URL the same way onCreate does, so the home check follows the
            // configured host.
            String configStr = loadConfigFromAssets();
            if (configStr != null) {
                try {
                    JSONObject config = new JSONObject(configStr);
                    if (config.has("baseUrl")) baseUrl = config.getString("baseUrl");
                } catch (Exception e) {}
            }
            String homeUrl = baseUrl.endsWith("/") ? baseUrl + "tv-lite" : baseUrl + "/tv-lite";
            // The page counts as home when there is no history, or when the URL is the base or
            // start page, or ends in /tv-lite, /tv-lite/ or /home. On home, Back asks whether to
            // exit instead of navigating.
            boolean isHome = !webView.canGoBack() || url.equals(baseUrl) || url.equals(baseUrl + "/") || 
                            url.equals(homeUrl) || url.equals(homeUrl + "/") || url.endsWith("/tv-lite") || url.endsWith("/tv-lite/") || url.endsWith("/home");
            if (isHome) { showExitDialog(); return true; }
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        // EXIT finishes the activity, and NO only closes the dialog. The positive button exists
        // only once show() has built the dialog, which is why it is fetched from the shown dialog
        // and null-checked before its colour is set.
        Button b = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("CalmeNia Lite").setMessage("Exit app?")
            .setPositiveButton("EXIT", (d, w) -> finish())
            .setNegativeButton("NO", null).show().getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) b.setTextColor(Color.parseColor("#A3E635"));
    }

    private class UpdateChecker extends AsyncTask<String, Void, JSONObject> {
        /**
         * Fetches the URL, joins the lines without separators and parses the result as JSON. Any
         * network, HTTP or parse failure returns null, which means no prompt is shown.
         */
        @Override protected JSONObject doInBackground(String... url) {
            try {
                URL u = new URL(url[0]);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestProperty("User-Agent", "CalmeNiaMobileLite/1.0");
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder sb = new StringBuilder(); String l;
                try { while ((l = r.readLine()) != null) sb.append(l); } finally { r.close(); c.disconnect(); }
                return new JSONObject(sb.toString());
            } catch (Exception e) { return null; }
        }
        @Override protected void onPostExecute(JSONObject meta) {
            // optInt gives 0 when versionCode is missing, so no prompt appears. The downloadUrl is
            // read only when the user taps DOWNLOAD.
            if (meta != null && meta.optInt("versionCode") > CURRENT_VERSION) {
                new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Update Available").setMessage("New version ready.")
                    .setPositiveButton("DOWNLOAD", (d, w) -> startDownload(meta.optString("downloadUrl"))).show();
            }
        }
    }
}
