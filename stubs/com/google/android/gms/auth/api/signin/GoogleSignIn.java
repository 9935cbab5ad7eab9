package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in's entry point: clients, the last signed-in account (kept in the
 * app's shared preferences, as Play services keeps it, until sign-out or revoke), and the reading
 * of the sign-in screen's result.
 * The screen's result intent carries EXTRA_STATUS (a status code, 0 or absent for success), and on
 * success EXTRA_ID, EXTRA_ID_TOKEN and EXTRA_EXPIRES_IN (seconds, one hour if absent).
 */
public final class GoogleSignIn {
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    static final long TOKEN_LIFETIME_SECS = 3600;
    private static final String PREFS = "com.google.android.gms.signin";
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(EXTRA_ID, null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString(EXTRA_ID_TOKEN, null), prefs.getLong(EXTRA_EXPIRES_IN, 0));
    }

    /** A finished task: the signed-in account (now kept), or the failure the screen reported. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = new Task<>();
        int status = data == null ? GoogleSignInStatusCodes.INTERNAL_ERROR : data.getIntExtra(EXTRA_STATUS, 0);
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (status == 0 && id == null) {
            status = GoogleSignInStatusCodes.SIGN_IN_FAILED;
        }
        if (status != 0) {
            task.setException(new ApiException(status));
            return task;
        }
        long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, TOKEN_LIFETIME_SECS);
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN),
                System.currentTimeMillis() / 1000 + expiresIn);
        keep(appContext, account);
        task.setResult(account);
        return task;
    }

    /** Keeps the account as the last signed-in one; null forgets it. */
    static void keep(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (account == null) {
            editor.clear();
        } else {
            editor.putString(EXTRA_ID, account.getId())
                    .putString(EXTRA_ID_TOKEN, account.getIdToken())
                    .putLong(EXTRA_EXPIRES_IN, account.getExpirationTimeSecs());
        }
        editor.commit();
    }
}
