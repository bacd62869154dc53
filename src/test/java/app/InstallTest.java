/*
 * Follows an offered update past the download to the installer. The install permission is refused,
 * then allowed, and the install intent's content URI must read back the downloaded bytes.
 */
package app;

import static app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Test
    public void installerOpensTheDownloadThroughTheProvider() throws Exception {
        try (var stub = new ReleaseStub("111")) {
            var main = UpdateTest.offered();
            dialogText("立即更新").performClick();
            // The download runs off the main thread, and the permission screen opens when it ends.
            await(() -> shadowOf(main).getNextStartedActivityForResult() != null);
            // Request 13 returns from the unknown-sources screen while installs are still refused,
            // so the refusal message shows.
            main.onActivityResult(13, Activity.RESULT_CANCELED, null);
            assertTrue(dialogText("未授予安装权限").isShown());

            shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
            // Now allowed, the same result leads to the installer under request 14.
            main.onActivityResult(13, Activity.RESULT_CANCELED, null);
            var started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
            assertEquals(14, started.requestCode);
            assertEquals("content://app.gxj.install/upgrade.apk", started.intent.getDataString());
            // Read through the content resolver, so the bytes come from the provider.
            try (var input = main.getContentResolver().openInputStream(started.intent.getData())) {
                assertArrayEquals(Files.readAllBytes(stub.apk), input.readAllBytes());
            }

            main.onActivityResult(14, Activity.RESULT_CANCELED, null);
            assertTrue(dialogText("安装尚未完成").isShown());
        }
    }
}
