/*
 * Exposes CredentialHelper to page JavaScript and answers asynchronously by running small scripts
 * that call optional window handlers such as onCredentialsReceived. Each bridge call forwards to
 * CredentialHelper, whose callbacks arrive on a background thread. Every reply is moved to the UI
 * thread with runOnUiThread before the script goes to JsCallback, which decides whether to run it.
 * Strings embedded in the scripts pass through escapeJs so they stay inside single-quoted
 * literals.
 */
package ru.bribenex.razdevalka.portal;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

public class CredentialJsInterface {
    private static final String TAG = "CredentialJsInterface";
    private final Activity activity;
    private final CredentialHelper credentialHelper;
    /**
     * Receives each finished script; the activity supplies it and decides which page may run it.
     */
    private final JsCallback jsCallback;

    public interface JsCallback {
        void executeJs(String script);
    }

    public CredentialJsInterface(@NonNull Activity activity,
                                 @NonNull CredentialHelper credentialHelper,
                                 @NonNull JsCallback jsCallback) {
        this.activity = activity;
        this.credentialHelper = credentialHelper;
        this.jsCallback = jsCallback;
    }

    /**
     * Runs on the WebView's JavaScript thread, so it only starts the request and returns at once.
     * The page learns the outcome through window.onCredentialsReceived or
     * window.onCredentialsError.
     */
    @JavascriptInterface
    public void getCredentials() {
        Log.d(TAG, "Запрос учётных данных из JS");

        credentialHelper.getCredential(activity, new CredentialHelper.CredentialCallback() {
            @Override
            public void onSuccess(String username, String password) {
                activity.runOnUiThread(() -> {
                    // Each value is escaped before %s substitution, because a quote in a password
                    // would otherwise end the literal and break the script. The if guard turns the
                    // call into a no-op on pages that define no handler.
                    String script = String.format(
                            "if(window.onCredentialsReceived){window.onCredentialsReceived('%s','%s');}",
                            escapeJs(username), escapeJs(password)
                    );
                    jsCallback.executeJs(script);
                });
            }

            @Override
            public void onError(String error) {
                activity.runOnUiThread(() -> {
                    String script = String.format(
                            "if(window.onCredentialsError){window.onCredentialsError('%s');}",
                            escapeJs(error)
                    );
                    jsCallback.executeJs(script);
                });
            }
        });
    }

    /**
     * Username and password come straight from page JavaScript. The page hears back through
     * onCredentialsSaved or onCredentialsSaveError.
     */
    @JavascriptInterface
    public void saveCredentials(String username, String password) {
        Log.d(TAG, "Сохранение учётных данных из JS для: " + username);

        credentialHelper.saveCredential(
                activity,
                username,
                password,
                new CredentialHelper.SaveCallback() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(() -> {
                            String script = "if(window.onCredentialsSaved){window.onCredentialsSaved();}";
                            jsCallback.executeJs(script);
                        });
                    }

                    @Override
                    public void onError(String error) {
                        activity.runOnUiThread(() -> {
                            String script = String.format(
                                    "if(window.onCredentialsSaveError){window.onCredentialsSaveError('%s');}",
                                    escapeJs(error)
                            );
                            jsCallback.executeJs(script);
                        });
                    }
                }
        );
    }

    /**
     * Takes no arguments: it clears provider state for the app and answers through
     * onCredentialsCleared or onCredentialsClearError.
     */
    @JavascriptInterface
    public void clearCredentials() {
        Log.d(TAG, "Очистка учётных данных из JS");

        credentialHelper.clearCredentials(new CredentialHelper.SaveCallback() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(() -> {
                    String script = "if(window.onCredentialsCleared){window.onCredentialsCleared();}";
                    jsCallback.executeJs(script);
                });
            }

            @Override
            public void onError(String error) {
                activity.runOnUiThread(() -> {
                    String script = String.format(
                            "if(window.onCredentialsClearError){window.onCredentialsClearError('%s');}",
                            escapeJs(error)
                    );
                    jsCallback.executeJs(script);
                });
            }
        });
    }

    /**
     * Lets the page detect the bridge; it returns true unconditionally once the interface is
     * registered.
     */
    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    /**
     * Escapes the backslash first, so the backslashes added later for quotes and newlines are not
     * doubled again. For example, a'b becomes a\'b and a\b becomes a\\b. Null maps to an empty
     * string, so a null error message reaches the page as ''.
     */
    private String escapeJs(String str) {
        if (str == null) return "";
        return str
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
