/*
 * Helpers the tests share to reach Main's WebView, feed its clients made-up requests and link
 * clicks, wait for Main's background work, and find dialog text.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** What the tests need of Robolectric, the app's host here. */
final class Host {
    /**
     * The address Main loads at start, as PageTest checks.
     */
    static final String HOME = "https://updates.example/gxj/h5/";

    /**
     * Relies on the WebView being the first child of a FrameLayout placed first in the content
     * view; a different layout in Main breaks every test that calls this.
     */
    static WebView web(Main main) {
        FrameLayout content = main.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * A GET with a user gesture, no redirect and no headers; mainFrame tells the client whether
     * the page itself or a subresource is asked for.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        var uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Follows a link in the page as the WebView would. */
    static boolean open(WebView web, String url) {
        // True means Main handled the link itself and the WebView does not load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    /** Runs the main looper until done holds, while Main's background threads work. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds of wall time, idling the main looper each round
        // so that results Main's threads post there get run.
        for (var end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text view of the latest dialog that shows text, or null. */
    static TextView dialogText(String text) {
        var dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
    }

    static TextView find(View view, String text) {
        // Searches depth first; the first TextView whose text equals text exactly wins.
        if (view instanceof TextView found && text.contentEquals(found.getText())) return found;
        if (view instanceof ViewGroup group)
            for (var i = 0; i < group.getChildCount(); i++) {
                var found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
