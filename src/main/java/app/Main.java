/*
 * Hosts a web app in a WebView and serves its pages from bundled assets under the HOME prefix,
 * while bridging the page to native features. The page starts native actions by navigating to
 * custom-scheme links for an update check or a location fix, and results return as window
 * CustomEvents sent through evaluateJavascript. While resumed, a main-thread Handler polls a
 * release endpoint on a background thread. finishCheck stores any offer in pending and shows
 * UpdateDialog, whose download verifies the APK before handing it to the system installer. Runtime
 * permission prompts share the single completePermission slot, so only one can be outstanding at a
 * time.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class Main extends Activity {
    /**
     * Sent as versionCode in check requests, appended to the user agent, and compared with the
     * server's versionCode to decide whether an update is newer.
     */
    private static final int VERSION = 110;
    private static final String SITE = "https://updates.example";
    private static final String BASE = SITE + "/gxj";
    private static final String HOME = BASE + "/h5/";
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 60 s. onResume runs it directly and onPause removes it, so polling
     * happens only while resumed. check(false) throttles to 55 s, so a resume shortly after a poll
     * makes no extra request.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            check(false);
            timer.postDelayed(this, 60_000);
        }
    };
    /**
     * Posted 9 s after location updates are requested. It reports "timeout" unless a fix arrives
     * first, because finishLocation calls stopLocation, which removes this callback.
     */
    private final Runnable locationTimeout = () -> finishLocation(null, "timeout");
    private WebView web;
    private UpdateDialog updateDialog;
    private ValueCallback<Uri[]> chooser;
    /**
     * Continuation run by onRequestPermissionsResult. While it is non-null a system permission
     * dialog is pending, and new WebView or location requests are denied or answered
     * "unavailable".
     */
    private Runnable completePermission;
    /**
     * The update JSON currently on offer. While it is set, forced checks do not mark manual, and
     * activity results 13 and 14 take effect.
     */
    private JSONObject pending;
    private LocationListener listener;
    /**
     * Id of the page's outstanding locate call. Null means none is outstanding, and then
     * finishLocation does nothing.
     */
    private String locationId;
    /**
     * elapsedRealtime at which the last check started; it is 0 before the first check.
     */
    private long lastCheck;
    /**
     * Set by a page-initiated check. It makes finishCheck dispatch a status event and ignore any
     * saved skip.
     */
    private boolean manual;
    /**
     * Selects the tw text over the cn text in label and UpdateDialog. It is set from the lang
     * query parameter or from localStorage.
     */
    private boolean traditional = true;
    /**
     * True from the start of a check until no update is found or the dialog is dismissed without
     * forcing. While true, further checks return immediately.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        var root = new FrameLayout(this);
        root.setBackgroundColor(0xff162735);
        root.addView(web);
        setContentView(root);
        // On API 35 and above, the root is padded by system bar, cutout and IME insets, and the
        // insets are consumed. Below that, insets pass through unchanged.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                var p = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(p.left, p.top, p.right, p.bottom);
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? WindowInsets.CONSUMED : ins;
        });
        var s = web.getSettings();
        // The app version suffix lets the page detect that it runs inside the app.
        s.setUserAgentString(s.getUserAgentString() + " TlgAndroid/" + VERSION);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                var u = r.getUrl();
                // Custom-scheme links are never loaded. They act only from the main frame while
                // the current page is under HOME. For check-update, lang=cn selects simplified
                // labels, and any other value or no value selects traditional.
                if ("tlg-app".equals(u.getScheme())) {
                    if (r.isForMainFrame() && w.getUrl() != null && w.getUrl().startsWith(HOME) && "check-update".equals(u.getHost())) {
                        traditional = !"cn".equals(u.getQueryParameter("lang"));
                        check(true);
                    }
                    if (r.isForMainFrame() && w.getUrl() != null && w.getUrl().startsWith(HOME) && "locate".equals(u.getHost())) {
                        var id = u.getQueryParameter("id");
                        // The id is limited to 1–16 digits because finishLocation splices it
                        // verbatim into a JavaScript string literal.
                        if (id != null && id.matches("[0-9]{1,16}")) locate(id);
                    }
                    return true;
                }
                // Links under HOME stay in the WebView. Other https links go to an external
                // activity, and failures such as having no handler are ignored. Any other scheme
                // is dropped.
                if (u.toString().startsWith(HOME)) return false;
                if ("https".equals(u.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, u));
                    } catch (Exception ignored) {
                    }
                }
                return true;
            }

            // Serves the web app pages from the bundled assets.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
                var u = r.getUrl();
                if (!u.toString().startsWith(HOME)) return null;
                // The asset name is the path after "/gxj/h5/". For example, HOME + "js/app.js"
                // maps to the asset "js/app.js", and bare HOME maps to index.html. Names
                // containing ".." are not served from assets.
                var name = u.getPath().substring("/gxj/h5/".length());
                if (name.isEmpty()) name = "index.html";
                if (name.contains("..")) return null;
                // Fixed MIME types override guessing for js, css, html and svg files. A name with
                // no guessable type falls back to application/octet-stream, and no encoding is
                // given.
                var type = URLConnection.guessContentTypeFromName(name);
                if (name.endsWith(".js")) type = "application/javascript";
                if (name.endsWith(".css")) type = "text/css";
                if (name.endsWith(".html")) type = "text/html";
                if (name.endsWith(".svg")) type = "image/svg+xml";
                try {
                    return new WebResourceResponse(type == null ? "application/octet-stream" : type, null, getAssets().open(name));
                } catch (IOException e) {
                    // A missing asset returns null, so the WebView performs its normal load of
                    // that URL.
                    return null;
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            private PermissionRequest current;

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one chooser callback is kept. An unanswered earlier callback receives null
                // so its page is not left waiting. Request code 11 is matched in onActivityResult.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    var intent = params.createIntent();
                    if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, 11);
                } catch (Exception e) {
                    chooser = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(Main.this, "無法開啟檔案選擇器", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (current == request) current = null;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the SITE origin, with a trailing slash stripped, may request capture.
                // Requests are also denied while another permission dialog holds
                // completePermission.
                if (!SITE.equals(request.getOrigin().toString().replaceAll("/$", ""))
                        || completePermission != null) {
                    request.deny();
                    return;
                }
                final var list = new ArrayList<String>();
                // Every requested resource must be audio or video capture; any other resource
                // denies the whole request.
                for (var resource : request.getResources()) {
                    if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        list.add(Manifest.permission.RECORD_AUDIO);
                    else if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        list.add(Manifest.permission.CAMERA);
                    else {
                        request.deny();
                        return;
                    }
                }
                if (list.isEmpty()) {
                    request.deny();
                    return;
                }
                // current marks the live request. Cancellation clears it, so the continuation
                // below exits without answering.
                current = request;
                ask(list.toArray(new String[0]), () -> {
                    if (current != request || isDestroyed()) return;
                    current = null;
                    // The request is granted only if every mapped Android permission is held, and
                    // the first missing one denies it. For the microphone, when the system no
                    // longer offers a rationale, a dialog links to the app's settings page if one
                    // resolves.
                    for (var name : list) {
                        if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                            request.deny();
                            if (name.equals(Manifest.permission.RECORD_AUDIO)
                                    && !shouldShowRequestPermissionRationale(name))
                                new AlertDialog.Builder(Main.this)
                                        .setMessage("請在應用程式權限中允許使用麥克風")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("設定", (i, x) -> {
                                            var intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + getPackageName()));
                                            if (intent.resolveActivity(getPackageManager()) != null)
                                                startActivity(intent);
                                        })
                                        .show();
                            return;
                        }
                    }
                    // Android permissions are mapped back to WebView resource names, so
                    // [RECORD_AUDIO, CAMERA] becomes [AUDIO_CAPTURE, VIDEO_CAPTURE].
                    request.grant(list.stream()
                            .map(name -> name.equals(Manifest.permission.RECORD_AUDIO)
                                    ? PermissionRequest.RESOURCE_AUDIO_CAPTURE
                                    : PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                            .toArray(String[]::new));
                });
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The same origin and pending-dialog rule applies to geolocation. Access is
                // granted if coarse location is held, and the answer is not retained, so the page
                // is asked again next time.
                if (!SITE.equals(origin.replaceAll("/$", "")) || completePermission != null) {
                    callback.invoke(origin, false, false);
                    return;
                }
                ask(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, () -> callback.invoke(origin,
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED, false));
            }
        });
        web.loadUrl(HOME);
    }

    /**
     * Cancels the timeout, unregisters the listener and clears the id. It runs before each new
     * locate, when a location is finished, and on destroy.
     */
    private void stopLocation() {
        timer.removeCallbacks(locationTimeout);
        if (listener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
        locationId = null;
    }

    /**
     * Reports once per locate. The id is captured and the state cleared first, so later updates or
     * the timeout find null and return. The event is sent only while the page is still under HOME,
     * with detail like {id:'42',lng:121.5,lat:25.0} or {id:'42',error:'denied'}.
     */
    private void finishLocation(Location value, String error) {
        if (locationId == null) return;
        var id = locationId;
        stopLocation();
        if (isDestroyed() || web.getUrl() == null || !web.getUrl().startsWith(HOME)) return;
        var result = value == null
                ? "error:'" + error + "'"
                : "lng:" + value.getLongitude() + ",lat:" + value.getLatitude();
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tlg-location',{detail:{id:'" + id + "'," + result + "}}))", null);
    }

    /**
     * A new locate replaces any previous one, which ends without an event. If a permission dialog
     * is already pending, the call is answered "unavailable" at once.
     */
    private void locate(String id) {
        stopLocation();
        locationId = id;
        if (completePermission != null) {
            finishLocation(null, "unavailable");
            return;
        }
        Runnable start = () -> {
            // start may run later, after a permission dialog. If another locate or a stop happened
            // meanwhile, the id no longer matches and start exits.
            if (!id.equals(locationId)) return;
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                finishLocation(null, "denied");
                return;
            }
            var manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location v) {
                    // The identity check makes updates from a replaced listener ignored.
                    if (Main.this.listener == this) finishLocation(v, null);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Use a recent, most accurate cached fix if any, else wait for updates.
            Location best = null;
            var requested = false;
            // Each enabled provider offers its cached fix and gets updates every 1 s with no
            // minimum distance. A cached fix counts if it is under 30 s old. For example, at now =
            // 100000 ms with a fix at 80000000000 ns, the fix is 20000 ms old and accepted. The
            // smallest accuracy value wins. Unusable providers throw and are skipped.
            for (var provider : new String[]{LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER}) {
                try {
                    if (!manager.isProviderEnabled(provider)) continue;
                    var cached = manager.getLastKnownLocation(provider);
                    if (cached != null && SystemClock.elapsedRealtime() - cached.getElapsedRealtimeNanos()
                            / 1_000_000 < 30_000 && (best == null || cached.getAccuracy() < best.getAccuracy()))
                        best = cached;
                    manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException | IllegalArgumentException ignored) {
                }
            }
            // A usable cached fix finishes at once and unregisters updates. If no provider
            // accepted a request, the result is "unavailable". Otherwise the code waits up to 9 s
            // for a fix.
            if (best != null) finishLocation(best, null);
            else if (!requested) finishLocation(null, "unavailable");
            else timer.postDelayed(locationTimeout, 9000);
        };
        // start runs directly when coarse location is already held, and otherwise after the
        // permission result; in both cases start rechecks the permission itself.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            start.run();
        else ask(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, start);
    }

    /**
     * Runs the handler at once if every permission is held. Otherwise it stores the handler and
     * requests code 12. Storing overwrites any earlier handler, which is why callers first check
     * that completePermission is null.
     */
    private void ask(String[] list, Runnable handler) {
        if (Arrays.stream(list).allMatch(name -> checkSelfPermission(name)
                == PackageManager.PERMISSION_GRANTED)) {
            handler.run();
            return;
        }
        completePermission = handler;
        requestPermissions(list, 12);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] list, int[] result) {
        // The stored continuation runs whatever the code or results are, since each continuation
        // rechecks permissions itself. It is cleared before running so the handler can call ask
        // again.
        var handler = completePermission;
        completePermission = null;
        if (handler != null) handler.run();
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history before leaving the activity.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        web.onResume();
        // Checks immediately and schedules the next poll.
        poll.run();
    }

    @Override
    public void onPause() {
        timer.removeCallbacks(poll);
        web.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // An active location wait is ended with "unavailable" when the activity stops, which
        // releases the location updates.
        if (listener != null) finishLocation(null, "unavailable");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (updateDialog != null) updateDialog.dismiss();
        stopLocation();
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Multiple selections arrive as ClipData items. Otherwise parseResult converts a single
        // result, or a cancel into null. The callback is cleared once answered.
        if (code == 11 && chooser != null) {
            if (result == RESULT_OK && data != null && data.getClipData() != null) {
                var clip = data.getClipData();
                var files = new Uri[clip.getItemCount()];
                for (var i = 0; i < files.length; i++) files[i] = clip.getItemAt(i).getUri();
                chooser.onReceiveValue(files);
            } else chooser.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(result, data));
            chooser = null;
        }
        // Code 13 returns from the unknown-sources settings screen: install resumes if the
        // permission is now granted, and otherwise the dialog shows an error. For code 14, any
        // return from the installer while an offer is pending shows "installation not finished".
        if (code == 13 && pending != null) {
            if (getPackageManager().canRequestPackageInstalls())
                install();
            else retry(label("未授予安装权限", "未授予安裝權限"));
        }
        if (code == 14 && pending != null)
            retry(label("安装尚未完成", "安裝尚未完成"));
    }

    private InputStream request(String value) throws Exception {
        // Bare values are relative to the release API, and full https URLs are used as given.
        // Redirects are not followed and any status other than 200 throws, so only direct 200
        // responses are read. The caller closes the stream.
        var url = value.startsWith("https://") ? value : BASE + "/api/release/" + value;
        var connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
        return connection.getInputStream();
    }

    private String label(String cn, String tw) {
        return traditional ? tw : cn;
    }

    private void check(boolean forced) {
        // A page-initiated check marks manual unless an offer is already pending. Automatic checks
        // within 55 s of the last start are skipped. Any check during busy is ignored, but a
        // manual flag set here still applies to the next finishCheck.
        if (forced && pending == null) manual = true;
        if (busy || !forced && lastCheck != 0 && SystemClock.elapsedRealtime() - lastCheck < 55_000)
            return;
        lastCheck = SystemClock.elapsedRealtime();
        busy = true;
        var preferences = getPreferences(MODE_PRIVATE);
        // A random UUID is created on the first check, stored in the activity's preferences, and
        // reused afterwards as deviceKey.
        var key = preferences.getString("id", UUID.randomUUID().toString());
        preferences.edit().putString("id", key).apply();
        new Thread(() -> {
            try (var input = request("check?versionCode=" + VERSION + "&deviceKey=" + key)) {
                var reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                // Only the first response line is parsed. It is an update only if "update" is true
                // and versionCode exceeds VERSION. It is skipped when not forced and the stored
                // skip deadline is still in the future. Any exception reports failure.
                var data = new JSONObject(reader.readLine());
                var newer = data.getBoolean("update")
                        && data.getInt("versionCode") > VERSION;
                var skip = newer && !data.optBoolean("force")
                        && preferences.getLong("skip" + data.getInt("versionCode"), 0)
                        > System.currentTimeMillis();
                runOnUiThread(() -> finishCheck(newer ? data : null, skip, false));
            } catch (Exception e) {
                runOnUiThread(() -> finishCheck(null, false, true));
            }
        }).start();
    }

    private void finishCheck(JSONObject data, boolean skipped, boolean failed) {
        // Results that arrive after the activity starts finishing are dropped.
        if (isFinishing() || isDestroyed()) return;
        var requested = manual;
        manual = false;
        // Manual checks always dispatch tlg-update with "failed", "current" or "available".
        if (requested)
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tlg-update',{detail:'"
                    + (failed ? "failed" : data == null ? "current" : "available") + "'}))", null);
        // busy ends when there is no update, or when an automatic check finds a skipped version.
        // Manual checks ignore skips.
        if (data == null || !requested && skipped) {
            busy = false;
            return;
        }
        pending = data;
        // Automatic checks first read the language from localStorage. evaluateJavascript returns
        // the JSON-encoded result, so a true comparison arrives as "true".
        if (requested) prompt();
        else web.evaluateJavascript("localStorage.getItem('gxj_lang') === 'cn'", value -> {
            traditional = !"true".equals(value);
            prompt();
        });
    }

    private void prompt() {
        if (isFinishing() || isDestroyed()) return;
        // The dialog gets download as its confirm action. Dismissing a forced update closes the
        // activity. Otherwise it stores a skip deadline 24 × 3600000 = 86400000 ms ahead, then
        // clears busy and pending.
        updateDialog = new UpdateDialog(this, pending, traditional,
                this::download, () -> {
                    if (pending.optBoolean("force")) {
                        finish();
                        return;
                    }
                    getPreferences(MODE_PRIVATE).edit().putLong("skip" + pending.optInt("versionCode"),
                            System.currentTimeMillis() + 24 * 3600_000L).apply();
                    busy = false;
                    pending = null;
                    updateDialog = null;
                });
        updateDialog.show();
    }

    private void retry(String message) {
        if (isDestroyed() || isFinishing()) return;
        // The dialog is reopened if it is gone or hidden, then shows the message.
        if (updateDialog == null || !updateDialog.isShowing()) prompt();
        updateDialog.showError(message);
    }

    private void download() {
        // The dialog is captured so progress and dismissal go to the dialog that started this
        // download.
        var dialog = updateDialog;
        new Thread(() -> {
            try {
                var sha256 = pending.getString("sha256");
                var expected = pending.getLong("size");
                // The hash must be 64 lowercase hex characters, and the size must be 1 byte to 100
                // MiB (104857600). The URL must equal the release path built from the hash.
                // Anything else fails.
                if (!sha256.matches("[a-f0-9]{64}") || expected < 1 || expected > 100L * 1024 * 1024)
                    throw new IOException();
                // The file is written to the cache dir as upgrade.apk, and install refers to the
                // same file name through a content URI.
                var file = new File(getCacheDir(), "upgrade.apk");
                var digest = MessageDigest.getInstance("SHA-256");
                var url = pending.getString("url");
                if (!url.equals(BASE + "/api/release/" + sha256 + ".apk")) throw new IOException();
                try (var input = request(url); var output = new FileOutputStream(file)) {
                    var buffer = new byte[65536];
                    long total = 0;
                    var percent = -1;
                    int size;
                    while ((size = input.read(buffer)) != -1) {
                        total += size;
                        // Reading aborts as soon as more bytes than announced arrive.
                        if (total > expected) throw new IOException();
                        output.write(buffer, 0, size);
                        digest.update(buffer, 0, size);
                        // The percentage is computed in long arithmetic and posted only when it
                        // changes, so there are at most 101 UI updates. For example, 5242880 of
                        // 10485760 bytes gives 50.
                        var next = (int) (total * 100 / expected);
                        if (percent != next) {
                            percent = next;
                            runOnUiThread(() -> dialog.setProgress(next));
                        }
                    }
                    // The package must match the announced hash, this app's name, the new version and our signature.
                    var hash = new StringBuilder();
                    // The digest is lowercase hex-encoded so it can be compared with the announced
                    // hash string.
                    for (var b : digest.digest()) hash.append(String.format("%02x", b & 255));
                    if (total != expected || !sha256.equals(hash.toString())) throw new IOException();
                    var manager = getPackageManager();
                    var info = manager.getPackageArchiveInfo(file.getPath(),
                            PackageManager.GET_SIGNATURES);
                    if (info == null || !getPackageName().equals(info.packageName)
                            || info.versionCode != pending.getInt("versionCode")
                            || !Arrays.equals(info.signatures,
                            manager.getPackageInfo(getPackageName(),
                                    PackageManager.GET_SIGNATURES).signatures))
                        throw new IOException();
                }
                runOnUiThread(() -> {
                    dialog.dismiss();
                    // Install starts only if the activity is still alive when the download
                    // completes.
                    if (!isDestroyed() && !isFinishing()) install();
                });
            } catch (Exception e) {
                // Any failure in download or verification reopens or keeps the dialog with a retry
                // message.
                runOnUiThread(() -> retry(label("下载或校验失败，请重试", "下載或驗證失敗，請重試")));
            }
        }).start();
    }

    private void install() {
        try {
            // Without permission to install unknown apps, the settings screen opens with code 13,
            // and onActivityResult resumes from there.
            if (!getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), 13);
                return;
            }
            var uri = Uri.parse("content://" + getPackageName() + ".install/upgrade.apk");
            // The read grant lets the installer open the content URI. EXTRA_RETURN_RESULT asks for
            // a result, which arrives as code 14.
            var intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, 14);
        } catch (Exception e) {
            retry(label("无法启动系统安装器", "無法啟動系統安裝程式"));
        }
    }
}
