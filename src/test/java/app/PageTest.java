/*
 * Checks how Main's WebView client serves the page from bundled assets, which requests it refuses,
 * how it routes links, and how back moves through history.
 */
package app;

import static app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void servesThePageFromAssets() throws Exception {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = web(main);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The directory address itself is served as the HTML page, which carries the check-update
        // link with lang=cn.
        var page = client.shouldInterceptRequest(web, request(HOME, true));
        assertEquals("text/html", page.getMimeType());
        var bytes = new ByteArrayOutputStream();
        page.getData().transferTo(bytes);
        assertTrue(bytes.toString("UTF-8").contains("tlg-app://check-update?lang=cn"));
    }

    @Test
    public void typesAssetsAndRefusesOthers() {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = web(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The MIME type follows the file extension.
        assertEquals("application/javascript", client.shouldInterceptRequest(web, request(HOME + "app.js", false)).getMimeType());
        assertEquals("image/svg+xml", client.shouldInterceptRequest(web, request(HOME + "icon.svg", false)).getMimeType());
        // Null hands the request back to the WebView: a path with "..", a missing asset and any
        // other site are not served from assets.
        assertNull(client.shouldInterceptRequest(web, request(HOME + "x/../index.html", false)));
        assertNull(client.shouldInterceptRequest(web, request(HOME + "missing.js", false)));
        assertNull(client.shouldInterceptRequest(web, request("https://other.example/gxj/h5/", true)));
    }

    @Test
    public void routesLinks() {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = web(main);
        // Same-site links return false so the WebView loads them. Unknown tlg-app commands and
        // mailto links are consumed with no activity started, and other sites go out as an
        // ACTION_VIEW intent.
        assertFalse(open(web, HOME + "next.html"));
        assertTrue(open(web, "tlg-app://other"));
        assertTrue(open(web, "mailto:a@b.example"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(open(web, "https://other.example/"));
        var view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/", view.getDataString());
    }

    @Test
    public void backStepsThroughHistory() {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = web(main);
        // Back steps back in the WebView while it has history, and finishes Main only once there
        // is none.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
