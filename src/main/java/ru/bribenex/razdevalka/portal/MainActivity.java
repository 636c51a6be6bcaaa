/*
 * Hosts a Capacitor web app and sets up its WebView for signing users in, with storage, cookies,
 * autofill hints and a JavaScript bridge named CredentialBridge backed by the system Credential
 * Manager. The activity pauses and resumes the WebView and its timers along with its own
 * lifecycle. It recreates itself when the renderer process dies and reloads the page when it
 * returns after two minutes or more in the background. Content is drawn edge to edge, with system
 * bar insets applied as padding on the content view.
 */
package ru.bribenex.razdevalka.portal;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    /**
     * Threshold for reloading on resume: 2 minutes, which is 120000 ms.
     */
    private static final long RESUME_RELOAD_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Zero means onPause has not yet run in this instance, so no timed reload is considered.
     */
    private long lastPausedAtMs = 0L;
    /**
     * Set when the renderer dies; maybeReloadAfterBackground checks it before the timed check.
     */
    private boolean pendingWebViewReload = false;
    private CredentialHelper credentialHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the bridge is wired, so setupCredentialBridge can hand it to the
        // JavaScript interface.
        credentialHelper = new CredentialHelper(this);

        setupEdgeToEdgeDisplay();

        if (getBridge() != null) {
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // Returning true tells the WebView that the app has handled the renderer
                    // crash, so the app process is not killed. The dead WebView is then destroyed
                    // and the activity recreated to get a fresh one.
                    pendingWebViewReload = true;
                    runOnUiThread(() -> {
                        try {
                            // Destroying a broken WebView may throw; the exception is ignored so
                            // that recreate still runs.
                            view.destroy();
                        } catch (Exception ignored) {}
                        recreate();
                    });
                    return true;
                }
            });
        }

        WebView webView = getSafeWebView();
        if (webView != null) {
            WebSettings s = webView.getSettings();
            // Blocks http subresources on pages loaded over https.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setLoadsImagesAutomatically(true);
            s.setBlockNetworkImage(false);

            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setSaveFormData(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Third-party cookie acceptance is set per WebView, so this applies only to the
            // bridge's WebView.
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Marks the WebView itself as relevant for autofill while excluding its child
                // views. It also declares username, password and email hints for the autofill
                // service.
                webView.setImportantForAutofill(WebView.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS);
                webView.setAutofillHints(View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_PASSWORD, View.AUTOFILL_HINT_EMAIL_ADDRESS);
            }

            setupCredentialBridge(webView);
        }
    }

    /**
     * Registers the JavaScript interface. The lambda is the JsCallback: it runs reply scripts only
     * while the current page's origin matches the app URL, so replies are dropped after the page
     * navigates to another origin.
     */
    private void setupCredentialBridge(@NonNull WebView webView) {
        CredentialJsInterface jsInterface = new CredentialJsInterface(
                this,
                credentialHelper,
                script -> {
                    if (webView != null && isAppOrigin(webView.getUrl())) {
                        webView.evaluateJavascript(script, null);
                    }
                }
        );

        // Page scripts reach the interface as window.CredentialBridge, through the
        // @JavascriptInterface methods of CredentialJsInterface.
        webView.addJavascriptInterface(jsInterface, "CredentialBridge");

        Log.d(TAG, "CredentialBridge зарегистрирован для WebView");
    }

    /**
     * Same-origin test on scheme plus encoded authority (user info, host and port); path and query
     * are ignored. For example, if the app URL uses https and host localhost, any path on https
     * and localhost passes, while http or another host fails. A null URL parses to an empty Uri,
     * whose null scheme fails the comparison against https.
     */
    private boolean isAppOrigin(String url) {
        Uri page = Uri.parse(url == null ? "" : url);
        Uri app = Uri.parse(getBridge().getAppUrl());
        return Objects.equals(app.getScheme(), page.getScheme())
                && Objects.equals(app.getEncodedAuthority(), page.getEncodedAuthority());
    }

    @Override
    public void onPause() {
        WebView webView = getSafeWebView();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        // Uses the monotonic clock, so wall-clock changes do not distort the background time
        // measured in onResume.
        lastPausedAtMs = SystemClock.elapsedRealtime();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = getSafeWebView();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // Gives the WebView input focus again after resume.
            webView.requestFocus(View.FOCUS_DOWN);
        }
        maybeReloadAfterBackground();
    }

    /**
     * A pending reload after a renderer crash takes priority and returns early. Otherwise the
     * elapsed pause is compared with the threshold: 90 s gives 90000 < 120000, so no reload, while
     * 150 s triggers one. Because onPause overwrites the timestamp each time, the comparison uses
     * the latest pause.
     */
    private void maybeReloadAfterBackground() {
        if (pendingWebViewReload) {
            pendingWebViewReload = false;
            reloadWebView(true);
            return;
        }

        if (lastPausedAtMs == 0L) return;

        long pausedForMs = SystemClock.elapsedRealtime() - lastPausedAtMs;
        if (pausedForMs >= RESUME_RELOAD_MS) {
            reloadWebView(true);
        }
    }

    /**
     * Optionally drops the back/forward list, then asks the bridge to reload its page.
     */
    private void reloadWebView(boolean clearHistory) {
        WebView webView = getSafeWebView();
        if (webView == null) return;

        if (clearHistory) {
            webView.clearHistory();
        }

        getBridge().reload();
    }

    /**
     * Returns null when no bridge exists, which lets the lifecycle callbacks skip WebView work
     * instead of failing.
     */
    private WebView getSafeWebView() {
        return getBridge() == null ? null : getBridge().getWebView();
    }

    private void setupEdgeToEdgeDisplay() {
        Window window = getWindow();
        // Lets the window draw behind the status and navigation bars; the insets listener below
        // restores the spacing.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(Color.TRANSPARENT);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // Asks for dark status bar icons, which suit a light page behind the transparent bar.
            insetsController.setAppearanceLightStatusBars(true);
        }

        View rootView = window.getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Padding goes on the content view rather than the decor view, which keeps the web
            // content clear of the system bars.
            View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }

            // Consuming the insets stops them reaching child views, so nothing inside pads for the
            // bars a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
