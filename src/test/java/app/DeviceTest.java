package app;

import static app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * setup() runs create, start, resume and visible, so Main's WebView and its clients exist
     * before a test acts.
     */
    final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    final Main main = controller.get();
    /**
     * Filled in call order by the chooser callback and the made-up permission requests; "null"
     * records a null file array.
     */
    final List<String> answers = new ArrayList<>();

    /**
     * Main reports each locate outcome by evaluating a script in the WebView, so the last
     * evaluated script is the outcome, or null if Main evaluated none.
     */
    String located() {
        return shadowOf(web(main)).getLastEvaluatedJavascript();
    }

    /**
     * For example, event("error:'denied'") is the script expected when locate?id=42 is refused;
     * the id comes back as a string.
     */
    static String event(String detail) {
        return "window.dispatchEvent(new CustomEvent('tlg-location',{detail:{id:'42'," + detail + "}}))";
    }

    /**
     * Main's permission request shows up as an activity started for result. Only the given
     * permissions are granted, then RESULT_OK comes back from that screen so Main receives its
     * outcome. With no arguments nothing is granted.
     */
    void permissionResult(String... granted) {
        shadowOf(main.getApplication()).grantPermissions(granted);
        // The system's permission screen returns to the activity.
        var screen = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void locateReportsEachOutcome() {
        // With no location permission held, locate must ask for coarse and fine together, in that
        // order.
        open(web(main), "tlg-app://locate?id=42");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        permissionResult();
        assertEquals(event("error:'denied'"), located());

        var manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open(web(main), "tlg-app://locate?id=42");
        // Nine seconds of looper time pass with GPS on but no location, so Main must give up
        // within that span and report a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(event("error:'timeout'"), located());

        var fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.5);
        fix.setLatitude(25.0);
        // Stamped with the current elapsed time so the last known location counts as fresh; Main
        // answers at once, with no looper time passing.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        open(web(main), "tlg-app://locate?id=42");
        assertEquals(event("lng:121.5,lat:25.0"), located());

        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        open(web(main), "tlg-app://locate?id=42");
        // No last known location this time; stopping the activity while the request waits makes
        // Main report unavailable.
        controller.pause().stop();
        assertEquals(event("error:'unavailable'"), located());
    }

    @Test
    public void locateTakesOnlyOneToSixteenDigits() {
        // "4a" has a non-digit and the next id has 17 digits; both are ignored, with no permission
        // asked and no script run.
        open(web(main), "tlg-app://locate?id=4a");
        open(web(main), "tlg-app://locate?id=12345678901234567");
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(located());
    }

    /**
     * A chooser with the given mode and no accept types, whose own intent asks for any content.
     */
    FileChooserParams chooser(int mode) {
        return new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /**
     * Calls the chrome client as the page would; the callback records the file array as text.
     */
    void choose(int mode) {
        var web = web(main);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                files -> answers.add(Arrays.toString(files)), chooser(mode));
    }

    /** Robolectric has no WebView provider: this parses a chooser's result as the platform's does. */
    @Implements(FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            // Only a single data URI is parsed, so an intent carrying only clip data gets null
            // here; the two-file answer below depends on Main reading the clip data itself.
            return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * Every chooser result returns under request code 11. Multiple mode adds EXTRA_ALLOW_MULTIPLE,
     * and a cancel answers null, giving four answers in all.
     */
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserAnswersThePage() {
        var a = Uri.parse("content://files/a");
        var b = Uri.parse("content://files/b");
        choose(FileChooserParams.MODE_OPEN);
        assertEquals(11, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(a));
        choose(FileChooserParams.MODE_OPEN_MULTIPLE);
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        var clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        var several = new Intent();
        several.setClipData(clip);
        main.onActivityResult(11, Activity.RESULT_OK, several);
        choose(FileChooserParams.MODE_OPEN);
        main.onActivityResult(11, Activity.RESULT_CANCELED, null);
        // Two choosers open with no result between them, and only one null answer comes of it.
        choose(FileChooserParams.MODE_OPEN);
        choose(FileChooserParams.MODE_OPEN);
        assertEquals(List.of("[" + a + "]", "[" + a + ", " + b + "]", "null", "null"), answers);
    }

    /**
     * A page request for the given origin and resources, recording Main's grant or denial in
     * answers.
     */
    void capture(String origin, String... resources) {
        var request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add(origin + " granted " + Arrays.toString(granted)); }
            public void deny() { answers.add(origin + " denied"); }
        };
        shadowOf(web(main)).getWebChromeClient().onPermissionRequest(request);
    }

    /**
     * Only the loaded site may capture, and only audio and video. Another origin is denied at
     * once, and so is a request that includes protected media. A video request made while the
     * audio-and-video one waits for the permission screen is denied too, and the waiting one is
     * granted both resources once RECORD_AUDIO and CAMERA are.
     */
    @Test
    public void captureIsGrantedOnlyToTheSiteAfterThePermissionResult() {
        var site = "https://updates.example/";
        capture("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        capture(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        capture(site, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        capture(site, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertEquals(List.of("https://other.example/ denied", site + " denied", site + " denied"), answers);
        permissionResult(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertEquals(site + " granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + ", "
                + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", answers.get(3));

        WebChromeClient client = shadowOf(web(main)).getWebChromeClient();
        // Geolocation prompts also wait on the permission result; coarse location alone lets Main
        // allow, without retaining the choice.
        client.onGeolocationPermissionsShowPrompt(site, (origin, allow, retain) -> answers.add("geolocation " + allow + " " + retain));
        permissionResult(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("geolocation true false", answers.get(4));
    }
}
