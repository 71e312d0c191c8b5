/*
 * Builds C2F_AppActivity through Robolectric's full lifecycle, then completes the page's side of
 * Cordova's bridge handshake, so plugin calls can be sent as the page's JavaScript would send
 * them. The web view comes from the static getSetAddView, so it is the one of the activity built
 * most recently. exec sends a call and drains the replies, send only sends, and await polls for
 * work done on other threads.
 */
package c2f.pkg.c2f_fw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Builds C2F_AppActivity as Android does, then plays the page's side of Cordova's bridge:
 * cordova.exec(...) reaches the plugins through the page's _cordovaNative interface.
 */
class Page {
    final ActivityController<C2F_AppActivity> controller = Robolectric.buildActivity(C2F_AppActivity.class).setup();
    final C2F_AppActivity activity = controller.get();
    final WebView webView = (WebView) C2F_AppActivity.getSetAddView().getView();
    private final ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    private final int secret;
    private int callbacks;

    Page() {
        // Reports the page as loaded before the bridge handshake starts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url());
        JsPromptResult init = new JsPromptResult(result -> { });
        // gap_init:0 is the prompt cordova.js uses to start the bridge. The result is the secret
        // that every later bridge call must present.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url(), "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
    }

    /** cordova.exec(service, action, args) from the page: the replies sent back to the page. */
    String exec(String service, String action, String args) throws Exception {
        return send(service, action, args) + replies();
    }

    /** The same call without running the main thread, as the bridge's own thread makes it. */
    String send(String service, String action, String args) throws Exception {
        // One counter serves all services of a Page, so the third call gets id Service2 whatever
        // its service, as in NetworkIdentify2. A null result becomes an empty string.
        return Objects.toString(bridge.exec(secret, service, action, service + callbacks++, args), "");
    }

    /** Runs the main thread's due work and collects the replies sent since the last call. */
    String replies() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return Objects.toString(bridge.retrieveJsMessages(secret, false), "");
    }

    /** Runs the main thread, its clock moving on, until done: for work on threads of its own. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of 50 ms looper time and 10 ms real sleep, roughly 10 s of
        // wall time, and then the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The last URL loaded into the page, such as "javascript:..." calls from the native side. */
    String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
