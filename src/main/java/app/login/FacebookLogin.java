/*
 * Connects the script events "Login.facebookLogIn" and "Login.facebookLogOut" to the Facebook
 * login SDK and sends outcomes back through JsbBridge.sendEvent. register adds the listeners.
 * facebookLogIn parses the JSON argument and calls requestLogIn on a lazily created singleton,
 * whose constructor registers one result callback with LoginManager through its own
 * CallbackManager. requestLogIn first reuses a current, unexpired access token; otherwise, unless
 * cache-only is requested, it starts an interactive login whose outcome arrives later in that
 * callback. Login outcomes are reported as "Login.facebookLogIn" with SUCC, ERROR or USER_CANCEL.
 */
package app.login;

import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import bridge.JsbBridge;

import com.cocos.lib.MyJsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin {
    private static final String TAG = "FacebookLogin";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private static volatile FacebookLogin instance;

    /**
     * The interactive login started in requestLogIn is tied to this manager, so results reach the
     * callback registered in the constructor.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    private FacebookLogin() {
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String userID = null;
                String token = null;
                AccessToken accessToken = loginResult.getAccessToken();
                // An expired token leaves both values null, so a stale token is reported as ERROR
                // rather than SUCC.
                if (!accessToken.isExpired()) {
                    userID = accessToken.getUserId();
                    token = accessToken.getToken();
                }

                if (userID == null || userID.isEmpty() || token == null || token.isEmpty()) {
                    Log.d(TAG, "onSuccess: couldn't get any userID or token");
                    notifyResult("ERROR", null, null);
                } else {
                    Log.d(TAG, "onSuccess: logged in successfully - userID: " + userID);
                    notifyResult("SUCC", userID, token);
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel: login cancelled");
                notifyResult("USER_CANCEL", null, null);
            }

            @Override
            public void onError(@NonNull FacebookException e) {
                Log.wtf(TAG, "onError: error occurred - " + e.getLocalizedMessage());
                notifyResult("ERROR", null, null);
            }
        };

        // Registered once per instance; because the class is a singleton, each login result is
        // delivered to exactly this callback.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    /**
     * Checks without the lock first so later calls skip synchronisation, then re-checks under the
     * lock so two racing threads create only one instance.
     */
    public static FacebookLogin getInstance() {
        if (instance == null) {
            synchronized (FacebookLogin.class) {
                if (instance == null) {
                    instance = new FacebookLogin();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the script side sends either event, or the calls have no listener.
     */
    public static void register() {
        JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
        instance.addScriptEventListener("Login.facebookLogIn", FacebookLogin::facebookLogIn);
        instance.addScriptEventListener("Login.facebookLogOut", FacebookLogin::facebookLogOut);
    }

    /**
     * Example: {"useCacheOnly":true,"permissions":["email"]} gives cache-only mode with
     * permissions [email]; if "useCacheOnly" is missing, getBoolean throws before permissions are
     * read, so both keep their defaults (false, null).
     */
    public static void facebookLogIn(String arg) throws IOException {
        boolean useCacheOnly = false;
        Collection<String> permissions = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                useCacheOnly = jsonObject.getBoolean("useCacheOnly");
                JSONArray permissionArray = MyJsonReader.getJSONArray(jsonObject, "permissions");
                if (permissionArray != null && permissionArray.length() > 0) {
                    permissions = new ArrayList<>();
                    for (int i = 0; i < permissionArray.length(); i++) {
                        permissions.add(permissionArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FacebookLogin.getInstance().requestLogIn(useCacheOnly, permissions);
    }

    /**
     * The argument is not used; logging out takes no options.
     */
    public static void facebookLogOut(String arg) {
        FacebookLogin.getInstance().requestLogOut();
    }

    /**
     * Only SUCC carries a userID/token payload; other codes are sent without one.
     */
    private void notifyResult(@NonNull String code, String userID, String token) {
        if (code.equals("SUCC")) {
            HashMap<String, String> results = new HashMap<>();
            if (userID != null && token != null) {
                results.put("userID", userID);
                results.put("token", token);
            }
            JsbBridge.sendEvent("Login.facebookLogIn", code, results);
        }
        else {
            JsbBridge.sendEvent("Login.facebookLogIn", code);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Reports bridge error code 3002 if this singleton is ever garbage collected.
        JsbBridge.reportErrorCode(3002);
        super.finalize();
    }

    public void requestLogIn(boolean useCacheOnly, Collection<String> permissions) throws IOException {
        // A null or empty collection falls back to the three default read permissions.
        if (permissions == null || permissions.size() == 0) {
            permissions = Arrays.asList("gaming_profile", "email", "gaming_user_picture");
        }

        String userID = null;
        String token = null;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            userID = accessToken.getUserId();
            token = accessToken.getToken();
        }

        // Reuses an existing login when both values are non-empty, so no login UI is shown.
        if (userID == null || userID.isEmpty() || token == null || token.isEmpty()) {
            // In cache-only mode no UI is started, and the method reports ERROR straight away.
            if (!useCacheOnly) {
                AppActivity activity = AppActivity.getActivity();
                if (activity != null) {
                    Log.d(TAG, "requestLogIn: start login...");
                    LoginManager.getInstance().logInWithReadPermissions(activity, this.callbackManager, permissions);
                    // Returns without reporting; the outcome is sent later by the registered
                    // callback.
                    return;
                } else {
                    Log.wtf(TAG, "requestLogIn: couldn't find any activity");
                }
            }

            // Reached in cache-only mode or when there is no activity to host the login.
            notifyResult("ERROR", null, null);
        } else {
            Log.d(TAG, "requestLogIn: found an existing logged-in user - userID: " + userID);
            notifyResult("SUCC", userID, token);
        }
    }

    /**
     * Reports SUCC right after calling logOut, without any check of its effect.
     */
    public void requestLogOut() {
        LoginManager.getInstance().logOut();
        Log.d(TAG, "requestLogOut: logged out");
        JsbBridge.sendEvent("Login.facebookLogOut", "SUCC");
    }
}
