package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts app.Main under Robolectric, its host here, and prints the page it loads and serves, and
 * the update it offers: mvn -q test -Dtest=Start (surefire's default names leave it out of the
 * test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = Host.web(main);
        var url = shadowOf(web).getLastLoadedUrl();
        var page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request(url, true));
        var html = new ByteArrayOutputStream();
        page.getData().transferTo(html);
        System.out.println("Main loaded " + url + " and serves it as " + page.getMimeType() + ":\n" + html.toString("UTF-8"));
        // With stubs/ReleaseServer.java running, the automatic check of onResume offers its release.
        for (var i = 0; i < 100 && shadowOf(web).getLastEvaluatedJavascriptCallback() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        var asked = shadowOf(web).getLastEvaluatedJavascriptCallback();
        if (asked != null) asked.onReceiveValue("null");
        var dialog = ShadowDialog.getLatestDialog();
        System.out.println(dialog == null ? "No update offered." : "UpdateDialog shows:" + texts(dialog.getWindow().getDecorView()));
    }

    private static String texts(View view) {
        var text = view instanceof TextView shown && shown.length() > 0 ? " [" + shown.getText() + "]" : "";
        if (view instanceof ViewGroup group)
            for (var i = 0; i < group.getChildCount(); i++) text += texts(group.getChildAt(i));
        return text;
    }
}
