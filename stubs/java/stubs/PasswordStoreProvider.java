// Stand-in for the phone's credential provider (the system password manager), a sign-in service that
// can't be had here. It really keeps the saved passwords, in memory for as long as the process runs.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class PasswordStoreProvider implements CredentialProvider {
    // androidx.credentials makes a new provider for every call: the store outlives them
    private static final Map<String, String> PASSWORDS = new LinkedHashMap<>();

    public PasswordStoreProvider(Context context) {
    }

    /** A phone without the framework "credential" service, and so with no provider at all. */
    public static void removeFrameworkService() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    /** A phone without the framework service whose app package declares this provider, with an empty store. */
    public static void install(Context context) {
        removeFrameworkService();
        ServiceInfo service = new ServiceInfo();
        service.packageName = context.getPackageName();
        service.name = PasswordStoreProvider.class.getName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", service.name);
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        synchronized (PASSWORDS) {
            PASSWORDS.clear();
        }
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        CreatePasswordRequest password = (CreatePasswordRequest) request;
        synchronized (PASSWORDS) {
            PASSWORDS.remove(password.getId());
            PASSWORDS.put(password.getId(), password.getPassword());
        }
        executor.execute(() -> callback.onResult(new CreatePasswordResponse()));
    }

    /** Answers with the password saved last, as the user's pick. */
    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Map.Entry<String, String> last = null;
        synchronized (PASSWORDS) {
            for (Map.Entry<String, String> entry : PASSWORDS.entrySet()) {
                last = Map.entry(entry.getKey(), entry.getValue());
            }
        }
        if (last == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No saved password")));
        } else {
            GetCredentialResponse response = new GetCredentialResponse(new PasswordCredential(last.getKey(), last.getValue()));
            executor.execute(() -> callback.onResult(response));
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        synchronized (PASSWORDS) {
            PASSWORDS.clear();
        }
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }
}
