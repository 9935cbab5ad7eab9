/*
 * Checks the Facebook and Google login events end to end. send clears the bridge's events,
 * dispatches one event, idles the main looper and returns its answer; user() then finishes the
 * sign-in screen the app started, with a chosen result code and extras. A success answer carries
 * userID and token, and a later call with useCacheOnly true is expected to answer from the kept
 * login alone, which log-out, sign-out and revoke clear. setUp sends a Facebook log-out, so each
 * test starts without a kept Facebook login.
 */
package app.login;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * FB and G are the two login event names; CACHE asks for the kept login only.
     */
    private static final String FB = "Login.facebookLogIn", G = "Login.googleSignIn", CACHE = "{\"useCacheOnly\":true}";
    /**
     * The answers that carry no data: success of a log-out, failure, and a user cancel.
     */
    private static final String OK = "{\"code\":\"SUCC\"}", ERR = "{\"code\":\"ERROR\"}", CANCEL = "{\"code\":\"USER_CANCEL\"}";
    private final JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        send("Login.facebookLogOut", "");
    }

    private String send(String event, String arg) throws Exception {
        bridge.sentEvents.clear();
        bridge.dispatchEventToNative(event, arg);
        // Runs what was posted to the main looper, so the answer is recorded before lastEvent
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return bridge.lastEvent(event);
    }

    // Plays the user on the screen just opened: returns its action, then the answer.
    private String[] user(String event, int code, Intent data) {
        // Takes, and removes, the next started intent: the sign-in screen the last event opened.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        // No answer may be sent before the screen returns.
        assertNull(bridge.lastEvent(event));
        // Delivers the screen's result to the activity, then idles so the answer it posts is
        // recorded.
        shadowOf(activity).receiveResult(screen, code, data);
        shadowOf(Looper.getMainLooper()).idle();
        return new String[]{screen.getAction(), bridge.lastEvent(event)};
    }

    private static Intent data(String... extras) {
        Intent data = new Intent();
        // Arguments pair as key then value: data("user_id", "u1", "access_token", "t1") puts two
        // string extras; an odd count indexes past the end and throws.
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        return data;
    }

    private static String succ(String id, String token) {
        return "{\"code\":\"SUCC\",\"data\":{\"userID\":\"" + id + "\",\"token\":\"" + token + "\"}}";
    }

    @Test
    public void facebookLogInOpensScreenThenUsesToken() throws Exception {
        send(FB, "{\"useCacheOnly\":false}");
        // The Facebook screen is expected to be asked for these three permissions, in this order.
        assertEquals(Arrays.asList("gaming_profile", "email", "gaming_user_picture"),
                shadowOf(activity).peekNextStartedActivity().getStringArrayListExtra("permissions"));
        String[] r = user(FB, RESULT_OK, data("user_id", "u1", "access_token", "t1"));
        // The screen is told apart by its action.
        assertEquals("com.facebook.stand_in.LOGIN", r[0]);
        assertEquals(succ("u1", "t1"), r[1]);
        // The cached call answers with the same id and token as the screen did.
        assertEquals(succ("u1", "t1"), send(FB, CACHE));
    }

    @Test
    public void facebookLogOutForgetsToken() throws Exception {
        send(FB, "");
        user(FB, RESULT_OK, data("user_id", "u1", "access_token", "t1"));
        assertEquals(OK, send("Login.facebookLogOut", ""));
        assertEquals(ERR, send(FB, CACHE));
    }

    @Test
    public void facebookCancelEmptyIdNoToken() throws Exception {
        send(FB, "");
        // Cancel is USER_CANCEL; an empty user_id or a missing access_token is ERROR.
        assertEquals(CANCEL, user(FB, RESULT_CANCELED, null)[1]);
        send(FB, "");
        assertEquals(ERR, user(FB, RESULT_OK, data("user_id", "", "access_token", "t1"))[1]);
        send(FB, "");
        assertEquals(ERR, user(FB, RESULT_OK, data("user_id", "u1"))[1]);
    }

    @Test
    public void googleSignInOpensScreenThenUsesAccount() throws Exception {
        send(G, "{}");
        String[] r = user(G, RESULT_OK, data("id", "g1", "idToken", "gt"));
        assertEquals("com.google.android.gms.auth.stand_in.SIGN_IN", r[0]);
        assertEquals(succ("g1", "gt"), r[1]);
        assertEquals(succ("g1", "gt"), send(G, CACHE));
    }

    @Test
    public void googleExpiredAccountIsRefreshed() throws Exception {
        send(G, "");
        // expires_in 0 makes the account expire at once; the cached call is still expected to
        // answer with the same id and token.
        user(G, RESULT_OK, data("id", "g1", "idToken", "gt").putExtra("expires_in", 0L));
        assertEquals(succ("g1", "gt"), send(G, CACHE));
    }

    @Test
    public void googleCancelEmptyTokenFailure() throws Exception {
        send(G, "");
        // A cancel with status 12501 is a user cancel, while a cancel with no data at all is
        // ERROR.
        assertEquals(CANCEL, user(G, RESULT_CANCELED, new Intent().putExtra("status", 12501))[1]);
        send(G, "");
        assertEquals(ERR, user(G, RESULT_OK, data("id", "g1"))[1]);
        send(G, "");
        assertEquals(ERR, user(G, RESULT_CANCELED, null)[1]);
    }

    /**
     * Shared body of the sign-out and revoke tests: each must answer SUCC and leave no kept
     * account.
     */
    private void googleForgets(String event) throws Exception {
        send(G, "");
        user(G, RESULT_OK, data("id", "g1", "idToken", "gt"));
        assertEquals(OK, send(event, ""));
        assertEquals(ERR, send(G, CACHE));
    }

    @Test
    public void googleSignOutForgetsAccount() throws Exception {
        googleForgets("Login.googleSignOut");
    }

    @Test
    public void googleRevokeAccessForgetsAccount() throws Exception {
        googleForgets("Login.googleRevokeAccess");
    }
}
