/*
 * Connects script events to Google Sign-In and sends results back through JsbBridge.sendEvent.
 * register builds the client, requesting the profile and an ID token for the web client ID from
 * resources, registers an activity-result launcher on the current activity and adds three
 * listeners. If no activity exists at that point, signInClient and signInLauncher stay null and
 * every operation reports ERROR. signIn reuses the last signed-in account, tries a silent sign-in
 * when that account is expired, or else launches the sign-in intent. That intent's result returns
 * through onActivityResult into handleSignInResult. Sign-out and revoke report completion
 * asynchronously under their own event names.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;
import com.ddl.pokerx.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import bridge.JsbBridge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLogin {

    private static final String TAG = "GoogleLogin";
    /**
     * Static client that holds the activity it was created with; set only by register.
     */
    @SuppressLint("StaticFieldLeak")
    private static GoogleSignInClient signInClient;
    /**
     * Launcher for the interactive sign-in intent; set in register together with signInClient, so
     * it is non-null whenever the client is.
     */
    private static ActivityResultLauncher<Intent> signInLauncher;

    /**
     * Reports SUCC only when the account has both a non-empty ID and an ID token. A failed task
     * reports USER_CANCEL when the user cancelled, and ERROR otherwise.
     */
    public static void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {

        // Starts as ERROR, so a null account, a missing ID or token, or a non-cancel ApiException
        // all report ERROR.
        String errorCode = "ERROR";

        String userID = null;
        String idToken = null;
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                userID = account.getId();
                idToken = account.getIdToken();
                if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(idToken)){
                    errorCode = "SUCC";
                }
            }
        } catch (ApiException e) {
            e.printStackTrace();
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                errorCode = "USER_CANCEL";
            }
        }
        // On non-SUCC codes the userID and idToken values are ignored by notifyResult, even if one
        // was read.
        notifyResult(errorCode, userID, idToken);
    }

    public static void register() {
        AppActivity currentActivity = AppActivity.getActivity();
        if (currentActivity != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile()
                    .requestIdToken(currentActivity.getString(R.string.google_sign_in_web_app_client_id))
                    .build();

            signInClient = GoogleSignIn.getClient(currentActivity, gso);
            // registerForActivityResult must be called before the activity reaches the STARTED
            // state, so register has to run early in the activity's lifecycle.
            signInLauncher = currentActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onActivityResult(result);
            });
        }
        final JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
        instance.addScriptEventListener("Login.googleSignIn", GoogleLogin::signIn);
        instance.addScriptEventListener("Login.googleSignOut", GoogleLogin::signOut);
        instance.addScriptEventListener("Login.googleRevokeAccess", GoogleLogin::revokeAccess);
    }

    private static void onActivityResult(ActivityResult result) {
        // Converts the returned intent into a sign-in task and reports it the same way as a silent
        // sign-in.
        handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.getData()));
    }

    /**
     * Maps the asynchronous revoke outcome to SUCC or ERROR under the "Login.googleRevokeAccess"
     * event.
     */
    private static void onRevokeAccessComplete(Task<Void> task) {
        String code;
        if (task.isSuccessful()) {
            code = "SUCC";
            Log.d(TAG, "requestRevokeAccess: revoked successfully");
        }
        else {
            code = "ERROR";
            Log.d(TAG, "requestRevokeAccess: revoked unsuccessfully");
        }
        JsbBridge.sendEvent("Login.googleRevokeAccess", code);
    }

    /**
     * Maps the asynchronous sign-out outcome to SUCC or ERROR under the "Login.googleSignOut"
     * event.
     */
    private static void onSignOutComplete(Task<Void> task) {
        String code;
        if (task.isSuccessful()) {
            code = "SUCC";
            Log.d(TAG, "requestSignOut: signed out successfully");
        }
        else {
            code = "ERROR";
            Log.d(TAG, "requestSignOut: signed out unsuccessfully");
        }
        JsbBridge.sendEvent("Login.googleSignOut", code);
    }

    /**
     * Only SUCC carries a userID/token payload; other codes are sent without one.
     */
    private static void notifyResult(@NonNull String code, String userID, String idToken) {
        if (code.equals("SUCC")) {
            HashMap<String, String> results = new HashMap<>();
            if (userID != null && idToken != null) {
                results.put("userID", userID);
                results.put("token", idToken);
            }
            JsbBridge.sendEvent("Login.googleSignIn", code, results);
        }
        else {
            JsbBridge.sendEvent("Login.googleSignIn", code);
        }
    }


    /**
     * Used by signIn to refresh an expired cached account; reports through handleSignInResult.
     */
    public static void silentSignIn() {
        if (signInClient != null) {
            Task<GoogleSignInAccount> silentSignInTask = signInClient.silentSignIn();
            if (silentSignInTask.isSuccessful()) {
                // There's immediate result available.
                handleSignInResult(silentSignInTask);
            } else {
                // There's no immediate result ready, waits for the async callback.
                silentSignInTask.addOnCompleteListener(GoogleLogin::handleSignInResult);
            }
        }
        else {
            notifyResult("ERROR", null, null);
        }
    }

    /**
     * The argument is not used; the result is sent from onRevokeAccessComplete once the task
     * finishes.
     */
    private static void revokeAccess(String arg) {
        if (signInClient != null) {
            Log.d(TAG, "requestRevokeAccess: start revoking access ...");
            signInClient.revokeAccess()
                    .addOnCompleteListener(task -> onRevokeAccessComplete(task));
        } else {
            Log.d(TAG, "requestRevokeAccess: invalid GoogleSignInClient");
            JsbBridge.sendEvent("Login.googleRevokeAccess", "ERROR");
        }
    }

    /**
     * Example: the argument {"useCacheOnly":true} forbids the sign-in UI; an empty or malformed
     * argument leaves useCacheOnly false.
     */
    public static void signIn(String arg) {
        boolean useCacheOnly = false;
        if(!TextUtils.isEmpty(arg)) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                useCacheOnly = jsonObject.getBoolean("useCacheOnly");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppActivity currentActivity = AppActivity.getActivity();
        if (currentActivity != null && signInClient != null) {
            String userID = null;
            String idToken = null;
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(currentActivity);
            // An expired cached account triggers a silent refresh whatever useCacheOnly says, and
            // the result is reported from there.
            if(account != null && account.isExpired()){
                Log.e(TAG, "signIn: refresh token.");
                silentSignIn();
                return;
            }

            if (account != null && !account.isExpired()) {
                userID = account.getId();
                idToken = account.getIdToken();
            }

            // Without both an ID and a token, the method launches the interactive sign-in unless
            // cache-only; in cache-only mode it falls through to ERROR.
            if(TextUtils.isEmpty(userID) || TextUtils.isEmpty(idToken)){
                if (!useCacheOnly) {
                    Log.e(TAG, "signIn: start signing in...");
                    Intent signInIntent = signInClient.getSignInIntent();
                    // The outcome arrives later through onActivityResult, so nothing is reported
                    // here.
                    signInLauncher.launch(signInIntent);
                    return;
                }
            }
            else {
                Log.e(TAG, "signIn: found an existing signed-in user - userID: " + userID);
                notifyResult("SUCC", userID, idToken);
                return;
            }
        }
        else {
            // This branch also covers a null signInClient, despite the message naming only the
            // activity.
            Log.e(TAG, "signIn: couldn't find any activity");
        }
        // Reached when there is no activity or client, or in cache-only mode without a usable
        // account.
        notifyResult("ERROR", null, null);
    }

    /**
     * The argument is not used; the result is sent from onSignOutComplete once the task finishes.
     */
    public static void signOut(String arg) {
        if (signInClient != null) {
            Log.d(TAG, "requestSignOut: start signing out ...");
            signInClient.signOut().addOnCompleteListener(task -> onSignOutComplete(task));
        } else {
            Log.d(TAG, "requestSignOut: invalid GoogleSignInClient");
            JsbBridge.sendEvent("Login.googleSignOut", "ERROR");
        }
    }
}
