/*
 * All four sendEvent paths end in send, so every answer has a "code" and adds "data" only when
 * data is not null. The static map is the one piece of shared state: addPermissionCallback fills
 * it and both on…Result methods read it by request code. An activity forwards its system results
 * into those two methods, and each is passed to whatever callback was last stored for that code.
 */
package bridge;

import android.content.Intent;

import com.cocos.lib.JsbBridgeWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends each answer to the script through JsbBridgeWrapper as JSON text, {"code":..,"data":..},
 * and routes permission and activity results to the callback kept for their request code.
 */
public class JsbBridge {
    public interface PermissionCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onPermissionResult(int requestCode, String result);
    }

    /**
     * One callback per request code; storing another callback under the same code replaces the
     * earlier one.
     */
    private static final Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

    public static void sendEvent(String event, String code) {
        send(event, code, null);
    }

    public static void sendEvent(String event, String code, Map<String, ?> data) {
        send(event, code, new JSONObject(data));
    }

    /**
     * The data is JSON text, sent as the object it holds.
     */
    public static void sendEvent(String event, String code, String data) {
        // Text that is not a JSON object, such as "bad" or an array, fails here and is sent below
        // as a plain string under "data".
        try {
            send(event, code, new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
            send(event, code, data);
        }
    }

    private static void send(String event, String code, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            // putOpt skips a null value, so an answer without data is {"code":"..."} with no
            // "data" key.
            result.putOpt("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript(event, result.toString());
    }

    public static void reportErrorCode(int errorCode) {
        // Unlike the other events, this payload is the bare number as text, not a JSON object.
        JsbBridgeWrapper.getInstance().dispatchEventToScript("JsbBridge.reportErrorCode", String.valueOf(errorCode));
    }

    public static void addPermissionCallback(int requestCode, PermissionCallback callback) {
        permissionCallbacks.put(requestCode, callback);
    }

    public static void onPermissionResult(int requestCode, String result) {
        // A result whose code has no callback stored is dropped without any event.
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            callback.onPermissionResult(requestCode, result);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
