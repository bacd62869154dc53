/*
 * Exercises Main's update flow against the server ReleaseStub runs. It covers page and automatic
 * checks, the language answer that picks the dialog's wording, skipped and forced releases, the
 * download and install step, and failures ending in a retry message. The server offers an update
 * only when its versionCode is newer than the client's. A server at 110 reports current and one at
 * 111 reports available, so Main's own versionCode is 110.
 */
package app;

import static app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The retry message the dialog shows after a failed download or check.
     */
    static final String FAILED = "下载或校验失败，请重试";

    /**
     * Main reports a check's outcome to the page as a tlg-update event carrying the status.
     */
    static boolean reported(WebView web, String status) {
        var script = shadowOf(web).getLastEvaluatedJavascript();
        return script != null && script.contains("'tlg-update',{detail:'" + status + "'}");
    }

    /** Starts Main with the stub up and answers its language question with simplified Chinese. */
    static Main offered() throws Exception {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = web(main);
        // The automatic check ends with a script asking the page for its language, and the dialog
        // waits for that answer.
        await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Robolectric cannot read an APK's signatures: the device reads the download as the release,
        // and it has not allowed this app to install others yet.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        // Pairs the path Main downloads to with a package of versionCode 111, the version the
        // server offers.
        var release = new PackageInfo();
        release.packageName = main.getPackageName();
        release.versionCode = 111;
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(
                new File(main.getCacheDir(), "upgrade.apk").getPath(), release);
        return main;
    }

    static void failsOn(String button) throws Exception {
        dialogText(button).performClick();
        // The message may exist while hidden, so only its visibility shows the failure.
        await(() -> dialogText(FAILED) != null && dialogText(FAILED).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pageCheckReportsEachOutcome() throws Exception {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = web(main);
        open(web, "tlg-app://check-update?lang=cn");
        // No server is running, so the check fails.
        await(() -> reported(web, "failed"));
        try (var stub = new ReleaseStub("110")) {
            open(web, "tlg-app://check-update?lang=cn");
            await(() -> reported(web, "current"));
        }
        // A current version shows no dialog.
        assertNull(dialogText("发现新版本"));
        try (var stub = new ReleaseStub("111")) {
            open(web, "tlg-app://check-update?lang=cn");
            await(() -> reported(web, "available"));
        }
        assertTrue(dialogText("发现新版本").isShown());
        assertNotNull(dialogText("稍后再说"));
    }

    @Test
    public void automaticCheckAsksTheLanguageAndLaterSkipsIt() throws Exception {
        try (var stub = new ReleaseStub("111")) {
            var main = Robolectric.buildActivity(Main.class).setup().get();
            var web = web(main);
            await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
            // Any answer other than true, "null" here, gives traditional wording, and no dialog
            // shows before the answer.
            assertEquals("localStorage.getItem('gxj_lang') === 'cn'", shadowOf(web).getLastEvaluatedJavascript());
            assertNull(dialogText("發現新版本"));
            var asked = shadowOf(web).getLastEvaluatedJavascriptCallback();
            asked.onReceiveValue("null");
            dialogText("稍後再說").performClick();
            assertFalse(dialogText("發現新版本").isShown());

            // A minute of looper time brings a second automatic check, but the skipped version is
            // not asked about again, so the last callback stays the same.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            await(() -> stub.checks.get() == 2);
            // Gives the second check's response time to arrive before the final idle.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(asked, shadowOf(web).getLastEvaluatedJavascriptCallback());

            // A check the page asks for still offers the skipped version.
            open(web, "tlg-app://check-update?lang=tw");
            await(() -> reported(web, "available"));
            assertTrue(dialogText("發現新版本").isShown());
        }
    }

    @Test
    public void forcedReleaseIgnoresTheSkipAndExitFinishes() throws Exception {
        try (var stub = new ReleaseStub("111", "force")) {
            var controller = Robolectric.buildActivity(Main.class).create();
            var main = controller.get();
            // Marks 111 skipped before the first resume; the forced release is shown anyway.
            main.getPreferences(Context.MODE_PRIVATE).edit().putLong("skip111", Long.MAX_VALUE).commit();
            controller.start().resume().visible();
            var web = web(main);
            await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            assertTrue(dialogText("需要更新").isShown());
            dialogText("退出應用程式").performClick();
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void updateNowDownloadsVerifiesAndInstalls() throws Exception {
        try (var stub = new ReleaseStub("111")) {
            var main = offered();
            dialogText("立即更新").performClick();
            // With installs refused, the download ends in the unknown-sources screen under request
            // 13, and the dialog shows 100%.
            await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            var started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
            assertEquals(13, started.requestCode);
            assertNotNull(dialogText("100%"));
            assertArrayEquals(Files.readAllBytes(stub.apk),
                    Files.readAllBytes(new File(main.getCacheDir(), "upgrade.apk").toPath()));
        }
    }

    @Test
    public void badDownloadsEndInTheRetryMessage() throws Exception {
        try (var stub = new ReleaseStub("111")) {
            var main = offered();
            // Reaches Main's private pending offer to spoil one part at a time; each later failure
            // is retried from the dialog.
            var field = Main.class.getDeclaredField("pending");
            field.setAccessible(true);
            var pending = (JSONObject) field.get(main);
            var url = pending.getString("url");
            // A query added to the download URL fails.
            pending.put("url", url + "?mirror");
            failsOn("立即更新");
            pending.put("url", url);
            // The size goes one short, then one over (minus 1, then plus 2), then back to the
            // original with the last minus 1.
            pending.put("size", pending.getLong("size") - 1);
            failsOn("重新尝试");
            pending.put("size", pending.getLong("size") + 2);
            failsOn("重新尝试");
            pending.put("size", pending.getLong("size") - 1);
            var bytes = Files.readAllBytes(stub.apk);
            // Flipping the last bit keeps the size, but the bytes no longer match the sha256 the
            // server computed at start.
            bytes[bytes.length - 1] ^= 1;
            Files.write(stub.apk, bytes);
            failsOn("重新尝试");
            // None of the failed downloads starts any activity.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
