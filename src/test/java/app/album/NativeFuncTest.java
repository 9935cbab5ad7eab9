/*
 * These tests call NativeFunc through the bridge the way the script does. Each call dispatches
 * "NativeFunc.<name>" and then reads the newest payload the bridge recorded for it. Launch intents
 * reach the code two ways: through start, which creates a new activity, or through newIntent on
 * the existing one. Resolve entries added to the package manager make chosen intents resolvable,
 * and the content resolver shadow captures what gets written to the gallery.
 */
package app.album;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeFuncTest {
    final JsbBridgeWrapper js = JsbBridgeWrapper.getInstance();
    ActivityController<AppActivity> c;
    AppActivity a;

    @Before
    public void setUp() {
        // A plain MAIN intent brings no launch parameters.
        start(new Intent(Intent.ACTION_MAIN));
    }

    void start(Intent i) {
        // setup runs onCreate, which handles the launch intent passed here.
        c = Robolectric.buildActivity(AppActivity.class, i).setup();
        a = c.get();
        // Clears the events sent during creation, so lastEvent only sees what the test causes.
        js.sentEvents.clear();
    }

    JSONObject call(String name, String arg) throws Exception {
        js.dispatchEventToNative("NativeFunc." + name, arg);
        return new JSONObject(js.lastEvent("NativeFunc." + name));
    }

    JSONObject newLaunch(Intent i) throws Exception {
        // The activity's onNewIntent passes the intent on with the flag true, and that is what
        // sends NativeFunc.newLaunch.
        c.newIntent(i);
        return new JSONObject(js.lastEvent("NativeFunc.newLaunch")).getJSONObject("data");
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Makes the intent resolve to an activity in package "x", so starting it succeeds once
     * activity checks are on.
     */
    void resolves(Intent i) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new android.content.pm.ActivityInfo();
        r.activityInfo.packageName = "x";
        r.activityInfo.name = "x.A";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(i, r);
    }

    @Test
    public void runtimeInfo() throws Exception {
        ShadowBuild.setBrand("acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setVersionRelease("15");
        start(view("game://open/room?id=7"));
        JSONObject d = call("getRuntimeEnvironmenInfo", "").getJSONObject("data");
        // No space before the parenthesis when a model is present, unlike the "prod (android 15)"
        // case below.
        assertEquals("acme X1(android 15)", d.getString("deviceInfo"));
        assertEquals(new File(a.getCacheDir(), "album").getPath(), d.getString("cachePath"));
        // With no SIM country set, simLocaleCode is expected as "en".
        assertEquals("en", d.getString("simLocaleCode"));
        assertEquals("en", d.getString("language"));
        assertEquals("US", d.getString("countryCode"));
        // The id comes from the query of the URI the activity was created with.
        assertEquals("7", d.getJSONObject("launchParam").getString("id"));
    }

    @Test
    public void deviceInfoFallbacks() {
        ShadowBuild.setBrand("");
        ShadowBuild.setManufacturer("");
        ShadowBuild.setProduct("prod");
        ShadowBuild.setModel("");
        // With brand, manufacturer and model all empty, the product name is used.
        assertEquals("prod (android 15)", NativeFunc.getDeviceInfo());
        ShadowBuild.setProduct("");
        ShadowBuild.setVersionRelease("");
        // When the product and the version are empty too, only "android" is left.
        assertEquals("android", NativeFunc.getDeviceInfo());
    }

    @Test
    public void launchParams() throws Exception {
        Intent n = new Intent().putExtra("type", 1).putExtra("path", "mail")
            .putExtra("scheme", "game").putExtra("mailId", "m1");
        start(n);
        JSONObject p = call("getLaunchParam", "").getJSONObject("data");
        // For a notification launch, schemeType is taken from the "path" extra.
        assertEquals("mail", p.getString("schemeType"));
        assertEquals("m1", p.getString("mailId"));
        JSONObject l = newLaunch(view("game://open/room?id=7&empty="));
        // Three keys: scheme "game", schemeType "/room" from the path, and id "7". The empty
        // "empty=" parameter is dropped.
        assertEquals(3, l.length());
        assertEquals("game/room7", l.getString("scheme") + l.getString("schemeType") + l.getString("id"));
        // The new launch is merged in: schemeType is replaced, mailId from the first launch stays,
        // and id is added.
        p = call("getLaunchParam", "").getJSONObject("data");
        assertEquals("/room", p.getString("schemeType"));
        assertEquals("m1", p.getString("mailId"));
        assertEquals("7", p.getString("id"));
    }

    @Test
    public void launchRules() throws Exception {
        // A notification type without a path records nothing, even with scheme data.
        assertEquals(0, newLaunch(view("game://open/room?id=7").putExtra("type", 1)).length());
        // A URI with no query records nothing.
        assertEquals(0, newLaunch(view("game://open/room")).length());
        // A query with no path records nothing either.
        assertEquals(0, newLaunch(view("game://open?id=7")).length());
    }

    @Test
    public void clipDatas() throws Exception {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.clearPrimaryClip();
        // An empty clipboard gives an answer with no "data" key.
        assertFalse(call("getClipDatas", "").has("data"));
        ClipData cd = ClipData.newPlainText("l", "a");
        cd.addItem(new ClipData.Item(Uri.parse("content://x/1")));
        cd.addItem(new ClipData.Item("b"));
        cm.setPrimaryClip(cd);
        // Only text items are numbered, so the URI item is skipped and "b" gets index 1.
        assertEquals("{\"0\":\"a\",\"1\":\"b\"}", call("getClipDatas", "").getJSONObject("data").toString());
    }

    @Test
    public void simLocaleCode() throws Exception {
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        assertEquals("fr", call("getSimLocaleCode", "").getJSONObject("data").getString("simLocaleCode"));
    }

    @Test
    public void keepScreenOn() throws Exception {
        // Invalid JSON and a missing "enabled" both clear the flag; only true sets it.
        for (String arg : new String[]{"{\"enabled\":true}", "{}", "{\"enabled\":true}", "bad"}) {
            js.dispatchEventToNative("NativeFunc.setKeepScreenOn", arg);
            int on = a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            assertEquals(arg.contains("true"), on != 0);
        }
    }

    Intent openPlay() throws Exception {
        // With activity checks on, starting an intent that nothing resolves fails, which makes the
        // fallbacks get used.
        shadowOf(a.getApplication()).checkActivities(true);
        js.dispatchEventToNative("NativeFunc.openAppDetailOnGooglePlay",
            "{\"packageName\":\"x.y\",\"defaultUrl\":\"https://example.org\"}");
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void openPlayMarket() throws Exception {
        resolves(view("market://details?id=x.y").setPackage("com.android.vending"));
        // When the market URI resolves for the Play Store package, it is opened first.
        assertEquals("market://details?id=x.y", openPlay().getDataString());
    }

    @Test
    public void openPlayFallbacks() throws Exception {
        resolves(view("https://play.google.com/store/apps/details?id=x.y").setPackage("com.android.vending"));
        resolves(view("https://example.org"));
        // Without the market entry, the Play Store web URL is opened in the store package.
        assertEquals("https://play.google.com/store/apps/details?id=x.y", openPlay().getDataString());
        shadowOf(a.getPackageManager()).removeResolveInfosForIntent(
            view("https://play.google.com/store/apps/details?id=x.y").setPackage("com.android.vending"), "x");
        // When that no longer resolves either, defaultUrl is opened.
        assertEquals("https://example.org", openPlay().getDataString());
    }

    @Test
    public void share() throws Exception {
        resolves(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertEquals("SUCC", call("share", "{\"type\":1,\"text\":\"hi\"}").getString("code"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("hi", i.getStringExtra(Intent.EXTRA_TEXT));
        // Type 2 answers ERROR, empty text answers PARAM_ERROR, and input that is not JSON answers
        // PARAM_ERROR.
        assertEquals("ERROR", call("share", "{\"type\":2,\"text\":\"hi\"}").getString("code"));
        assertEquals("PARAM_ERROR", call("share", "{\"type\":1,\"text\":\"\"}").getString("code"));
        assertEquals("PARAM_ERROR", call("share", "bad").getString("code"));
    }

    /** The gallery entry's name and the bytes written into it, after the event answered SUCC. */
    String gallery(String event, String arg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures the bytes written to the first row inserted into the images table.
        shadowOf(a.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), out);
        assertEquals("SUCC", call(event, arg).getString("code"));
        android.content.ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The entry is placed under DCIM.
        assertEquals("DCIM", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        return v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ":" + out.size();
    }

    @Test
    public void takeScreenShot() throws Exception {
        File f = new File(MediaFileUtils.getCachePath("screen_shot.jpg"));
        f.delete();
        String g = gallery("takeScreenShot", "");
        // The screenshot is kept in the cache as screen_shot.jpg, and the gallery gets exactly its
        // bytes.
        assertEquals("screen_shot.jpg:" + f.length(), g);
        assertTrue(f.length() > 0);
    }

    @Test
    public void savePicture() throws Exception {
        File f = new File(a.getFilesDir(), "p.jpg");
        // Five bytes that begin with the JPEG start marker; they are copied into the gallery as
        // they are.
        Files.write(f.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        assertEquals("p.jpg:5", gallery("savePictureToGallery", "{\"fileName\":\"" + f + "\"}"));
        // A missing file answers ERROR, a missing fileName answers PARAM_ERROR.
        assertEquals("ERROR", call("savePictureToGallery", "{\"fileName\":\"/no/x.jpg\"}").getString("code"));
        assertEquals("PARAM_ERROR", call("savePictureToGallery", "{}").getString("code"));
        assertEquals("PARAM_ERROR", call("savePictureToGallery", "bad").getString("code"));
    }

    @Test
    public void savePictureAsksStorageBelowQ() throws Exception {
        File f = new File(a.getFilesDir(), "q.jpg");
        Files.write(f.toPath(), new byte[]{1});
        // SDK 28 is below Q, which takes the storage permission path; the finally block restores
        // 35 even if the dispatch throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            js.dispatchEventToNative("NativeFunc.savePictureToGallery", "{\"fileName\":\"" + f + "\"}");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // No answer is sent yet; instead storage permission is requested with code 2002.
        assertNull(js.lastEvent("NativeFunc.savePictureToGallery"));
        assertEquals(2002, shadowOf(a).getLastRequestedPermission().requestCode);
        // One of the two results is denied, so the whole request is reported as denied, with no
        // data.
        a.onRequestPermissionsResult(2002, PermissionUtils.storagePermissions, new int[]{0, -1});
        assertEquals("{\"code\":\"PERMISSION_DENIED\"}", js.lastEvent("NativeFunc.savePictureToGallery"));
    }

    @Test
    public void exitApp() throws Exception {
        // With isFinish true, the activity is expected to be finishing.
        js.dispatchEventToNative("NativeFunc.exitApp", "{\"isFinish\":true,\"isExit\":false}");
        assertTrue(a.isFinishing());
    }
}
