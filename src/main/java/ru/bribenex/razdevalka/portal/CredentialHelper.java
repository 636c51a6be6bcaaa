/*
 * Wraps the AndroidX Credential Manager to fetch, store and clear saved username/password pairs
 * without blocking the caller. Each public method builds a request and starts the matching async
 * call with a fresh CancellationSignal. Results come back through the two small callback
 * interfaces at the end of the class, with errors passed on as plain message strings. Results and
 * errors arrive on a single background thread owned by the instance, so callers that touch UI must
 * switch to the main thread themselves. A fetched credential reaches the caller only if it is a
 * password credential.
 */
package ru.bribenex.razdevalka.portal;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CredentialHelper {
    private static final String TAG = "CredentialHelper";
    private final CredentialManager credentialManager;
    /**
     * One worker thread shared by every request. Callbacks from this instance therefore run one
     * after another, never concurrently and never on the main thread.
     */
    private final Executor executor;

    public CredentialHelper(@NonNull Context context) {
        this.credentialManager = CredentialManager.create(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Asks the system for a saved password. The context should be an Activity, because the
     * Credential Manager may show a picker. Exactly one of the callback's methods runs, on the
     * executor thread.
     */
    public void getCredential(@NonNull Context context, @NonNull final CredentialCallback callback) {
        // Password is the only option offered, so passkeys or federated sign-in are not requested
        // here.
        GetPasswordOption passwordOption = new GetPasswordOption();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(passwordOption)
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();

        credentialManager.getCredentialAsync(
                context,
                request,
                cancellationSignal,
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleGetCredentialResult(result, callback);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        Log.w(TAG, "Ошибка получения учётных данных: " + e.getMessage());
                        // The exception's message may be null; it is passed to the caller
                        // unchanged.
                        callback.onError(e.getMessage());
                    }
                }
        );
    }

    /**
     * Unwraps the response. Anything other than a PasswordCredential is reported through onError
     * instead of onSuccess, so the caller only ever receives a username and password pair.
     */
    private void handleGetCredentialResult(GetCredentialResponse result, CredentialCallback callback) {
        Credential credential = result.getCredential();

        if (credential instanceof PasswordCredential) {
            PasswordCredential passwordCredential = (PasswordCredential) credential;
            // The credential id holds the username that was stored by saveCredential.
            String username = passwordCredential.getId();
            String password = passwordCredential.getPassword();

            Log.d(TAG, "Получены учётные данные для: " + username);
            callback.onSuccess(username, password);
        } else {
            callback.onError("Неподдерживаемый тип учётных данных");
        }
    }

    /**
     * Stores the pair with the system password provider, which may prompt the user. A dismissed
     * prompt comes back through onError like any other failure.
     */
    public void saveCredential(@NonNull Context context,
                               @NonNull String username,
                               @NonNull String password,
                               @NonNull final SaveCallback callback) {
        CreatePasswordRequest request = new CreatePasswordRequest(username, password);

        CancellationSignal cancellationSignal = new CancellationSignal();

        credentialManager.createCredentialAsync(
                context,
                request,
                cancellationSignal,
                executor,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse result) {
                        Log.d(TAG, "Учётные данные успешно сохранены для: " + username);
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        Log.w(TAG, "Ошибка сохранения учётных данных: " + e.getMessage());
                        callback.onError(e.getMessage());
                    }
                }
        );
    }

    /**
     * Tells credential providers to drop sign-in state cached for this app. It takes no username,
     * so it is not scoped to one account. It reuses SaveCallback because neither outcome carries
     * data.
     */
    public void clearCredentials(@NonNull final SaveCallback callback) {
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();

        credentialManager.clearCredentialStateAsync(
                request,
                cancellationSignal,
                executor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        Log.d(TAG, "Учётные данные очищены");
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        Log.w(TAG, "Ошибка очистки учётных данных: " + e.getMessage());
                        callback.onError(e.getMessage());
                    }
                }
        );
    }

    /**
     * Result contract for getCredential: onSuccess receives the username and password, and onError
     * receives a message that may be null.
     */
    public interface CredentialCallback {
        void onSuccess(String username, String password);
        void onError(String error);
    }

    public interface SaveCallback {
        void onSuccess();
        void onError(String error);
    }
}
