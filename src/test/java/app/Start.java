package app;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts app.Main under Robolectric, its host here, and prints the page it loads and serves:
 * mvn -q test -Dtest=Start (surefire's default names leave it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        var main = Robolectric.buildActivity(Main.class).setup().get();
        var web = PageTest.web(main);
        var url = shadowOf(web).getLastLoadedUrl();
        var page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, PageTest.request(url, true));
        var html = new ByteArrayOutputStream();
        page.getData().transferTo(html);
        System.out.println("Main loaded " + url + " and serves it as " + page.getMimeType() + ":\n" + html.toString("UTF-8"));
    }
}
