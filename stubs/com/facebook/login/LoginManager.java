package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for the Facebook SDK's LoginManager.
 * The login screen is an intent with the action ACTION_LOGIN and the permissions in
 * EXTRA_PERMISSIONS (no activity answers it here: a test or a run plays the user). Its result
 * reaches the manager through the activity's result registry: RESULT_CANCELED cancels; RESULT_OK
 * with EXTRA_USER_ID and EXTRA_TOKEN (and EXTRA_EXPIRES_IN seconds, 60 days if absent) makes that
 * token current and succeeds; anything else is an error.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String REGISTRY_KEY = "facebook-login";
    private static final long DEFAULT_EXPIRES_IN = 60L * 24 * 60 * 60;
    private static volatile LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /** Registers the callback with the manager, for login results. */
    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    /** Opens the login screen; its result goes to the manager. */
    public void logInWithReadPermissions(ActivityResultRegistryOwner activity, CallbackManager manager, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        // A keyed registration needs no lifecycle, so it works after the activity has started.
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<Intent> login = activity.getActivityResultRegistry().register(REGISTRY_KEY,
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher[0].unregister();
                    manager.onActivityResult(LOGIN_REQUEST_CODE, result.getResultCode(), result.getData());
                });
        launcher[0] = login;
        login.launch(intent);
    }

    /** Logs out: no token is current any more. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || userId == null || token == null) {
            callback.onError(new FacebookException("Login failed: the result carries no access token"));
            return;
        }
        long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, DEFAULT_EXPIRES_IN);
        AccessToken accessToken = new AccessToken(token, userId, new Date(System.currentTimeMillis() + expiresIn * 1000));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
