package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in's client. The sign-in screen is an intent with the action
 * ACTION_SIGN_IN carrying the options (no activity answers it here: a test or a run plays the
 * user). silentSignIn answers at once with a kept account that has not expired, and otherwise
 * refreshes the kept account later on the main thread (a new expiry for its ID and token), failing
 * with SIGN_IN_REQUIRED when none is kept. signOut and revokeAccess forget the account and
 * complete later on the main thread.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stand_in.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_PROFILE = "profile";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_PROFILE, options.profile);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        GoogleSignInAccount kept = GoogleSignIn.getLastSignedInAccount(context);
        if (kept != null && !kept.isExpired()) {
            task.setResult(kept);
            return task;
        }
        mainHandler.post(() -> {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account == null) {
                task.setException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
                return;
            }
            GoogleSignInAccount refreshed = new GoogleSignInAccount(account.getId(), account.getIdToken(),
                    System.currentTimeMillis() / 1000 + GoogleSignIn.TOKEN_LIFETIME_SECS);
            GoogleSignIn.keep(context, refreshed);
            task.setResult(refreshed);
        });
        return task;
    }

    public Task<Void> signOut() {
        return forget();
    }

    public Task<Void> revokeAccess() {
        return forget();
    }

    private Task<Void> forget() {
        Task<Void> task = new Task<>();
        mainHandler.post(() -> {
            GoogleSignIn.keep(context, null);
            task.setResult(null);
        });
        return task;
    }
}
