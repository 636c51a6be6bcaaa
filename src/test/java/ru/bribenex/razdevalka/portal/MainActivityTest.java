/*
 * Robolectric tests of MainActivity, each of which first calls start to build the activity, with
 * or without an in-memory credential provider, before checking the WebView settings, edge-to-edge
 * insets, the JavaScript credential bridge, the return from background and renderer crashes. start
 * fills the controller and webView fields that every other helper and assertion reads. answer
 * turns each asynchronous bridge call into the script the WebView was last asked to evaluate, and
 * awayFor advances the paused main looper's clock to simulate time spent in the background.
 */
package ru.bribenex.razdevalka.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.PasswordStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Has no trailing slash: the tests expect this exact string as the loaded URL, and the
     * intercept test appends "/" itself.
     */
    private static final String APP_URL = "https://localhost";

    /**
     * Both fields are null until start runs, so every test calls start before anything else.
     */
    private ActivityController<MainActivity> controller;
    private WebView webView;

    /** Starts the app from the launcher, on a phone whose password store is the stand-in, or none. */
    private MainActivity start(boolean passwordStore) {
        if (passwordStore) {
            // install also removes the framework credential service and empties the shared
            // password map, so each start(true) begins with no saved passwords whatever earlier
            // tests stored.
            PasswordStoreProvider.install(RuntimeEnvironment.getApplication());
        } else {
            PasswordStoreProvider.removeFrameworkService();
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // Set before the activity is built, so the package is already in place when the activity
        // creates its WebView during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // Runs whatever the activity posted to the main looper during setup before the tests
        // inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private CredentialJsInterface credentialBridge() {
        // Fetches the object the activity exposed to page scripts under this name; the cast fails
        // if that object is of another type.
        return (CredentialJsInterface) shadowOf(webView).getJavascriptInterface("CredentialBridge");
    }

    /** What the page is told after a call: the script evaluated in the WebView once the answer arrives. */
    private String answer(Runnable call) throws InterruptedException {
        // Evaluating an empty script resets the last evaluated script to "", so the loop below can
        // tell when the call has produced a new one.
        webView.evaluateJavascript("", null);
        call.run();
        // Polls up to 500 times with 10 ms sleeps, roughly five seconds, idling the main looper
        // each time so callbacks posted from other threads run. If no script arrives it returns
        // "", which the off-origin check relies on.
        for (int i = 0; i < 500 && shadowOf(webView).getLastEvaluatedJavascript().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Leaves the app in the background for a while and comes back; the page shows another URL before. */
    private void awayFor(Duration away) {
        // Navigating away first means a reload shows up as the last loaded URL returning to
        // APP_URL.
        webView.loadUrl("about:blank");
        controller.pause();
        // idleFor advances the looper's clock while paused; 119 seconds must keep the page, while
        // 120 seconds must clear history and reload.
        shadowOf(Looper.getMainLooper()).idleFor(away);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheAppInAWebViewSetUpForThePortal() throws IOException {
        start(true);
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS, webView.getImportantForAutofill());

        // The test expects the client to serve the main-frame GET for the app URL itself,
        // returning a page whose UTF-8 body contains the heading.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(APP_URL + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Раздевалка</h1>"));
    }

    @Test
    public void edgeToEdgePadsContentBySystemBars() {
        MainActivity activity = start(true);
        Window window = activity.getWindow();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 2, 48)).build();
        // Insets of 1, 24, 2 and 48 on the left, top, right and bottom are expected to reappear as
        // the same padding on the content view.
        window.getDecorView().dispatchApplyWindowInsets(insets.toWindowInsets());

        View content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(2, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void credentialBridgeIsRegisteredAndAvailable() {
        start(true);
        assertTrue(credentialBridge().isAvailable());
    }

    @Test
    public void savedPasswordComesBackEscapedForThePage() throws InterruptedException {
        start(true);
        // The Java password is it's, a backslash, a, a newline and pw; in the single-quoted
        // JavaScript string the quote gains a backslash, the backslash is doubled and the newline
        // becomes \n.
        assertEquals("if(window.onCredentialsSaved){window.onCredentialsSaved();}",
                answer(() -> credentialBridge().saveCredentials("anna", "it's\\a\npw")));
        assertEquals("if(window.onCredentialsReceived){window.onCredentialsReceived('anna','it\\'s\\\\a\\npw');}",
                answer(() -> credentialBridge().getCredentials()));

        // Once the page is on another origin, no script is evaluated within the wait, so answer
        // returns "".
        webView.loadUrl("https://example.com/");
        assertEquals("", answer(() -> credentialBridge().getCredentials()));
    }

    @Test
    public void clearedPasswordsAreNotFoundAgain() throws InterruptedException {
        start(true);
        answer(() -> credentialBridge().saveCredentials("anna", "pw"));
        assertEquals("if(window.onCredentialsCleared){window.onCredentialsCleared();}",
                answer(() -> credentialBridge().clearCredentials()));
        // After clearing, the provider's map is empty, so the read reaches the error callback
        // instead of onCredentialsReceived.
        assertTrue(answer(() -> credentialBridge().getCredentials())
                .startsWith("if(window.onCredentialsError){window.onCredentialsError('"));
    }

    @Test
    public void withoutAProviderEveryCallAnswersWithItsError() throws InterruptedException {
        start(false);
        // With no provider at all, each of the three calls reaches its own error callback.
        assertTrue(answer(() -> credentialBridge().saveCredentials("anna", "pw")).contains("onCredentialsSaveError('"));
        assertTrue(answer(() -> credentialBridge().getCredentials()).contains("onCredentialsError('"));
        assertTrue(answer(() -> credentialBridge().clearCredentials()).contains("onCredentialsClearError('"));
    }

    @Test
    public void shortBackgroundKeepsThePage() {
        start(true);
        awayFor(Duration.ofSeconds(119));

        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void longBackgroundClearsHistoryAndReloads() {
        start(true);
        awayFor(Duration.ofMinutes(2));

        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rendererCrashIsHandledByRecreatingTheActivity() {
        MainActivity activity = start(true);
        // Returning true reports the crash as handled; the idle lets the recreation run, after
        // which the controller holds a new activity and the old WebView has been destroyed.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNotSame(activity, controller.get());
    }
}
