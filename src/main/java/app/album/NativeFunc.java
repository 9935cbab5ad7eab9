/*
 * Exposes native Android services to the game script through JsbBridge: each handler registered in
 * registerScriptListeners takes a JSON string, does its work (often on the UI thread of the
 * current AppActivity) and answers with JsbBridge.sendEvent under its event name with a status
 * such as SUCC, ERROR or PARAM_ERROR. Screenshots and saved pictures share one path: the file name
 * is checked, then the file is copied into the gallery through MediaStore on Android 10 and later.
 * On older versions the path is parked in pendingSavePath while storage permission is requested,
 * and the permission callback finishes the insert. handleLaunchIntent merges notification or
 * deep-link parameters into the shared launchParams map, which getLaunchParam and
 * getRuntimeEnvironmentInfo later report. Handlers that need the activity return without replying
 * when none is available.
 */
package app.album;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;

import com.cocos.lib.MyJsonReader;
import bridge.JsbBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * 通用Native函数模块
 */
public class NativeFunc {
    /**
     * 存放启动参数
     */
    private final static HashMap<String, Object> launchParams = new HashMap<>();

    /**
     * 截屏
     */
    public static void takeScreenShot(String jsonObjectStr) {
        // With no activity the method returns before sending any event, so the script gets no
        // reply in that case.
        AppActivity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        View view = instance.getWindow().getDecorView();
        // Enabling and building the drawing cache on the decor view yields a Bitmap of the whole
        // window as currently drawn. The bitmap must be read and written before
        // destroyDrawingCache runs below.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        boolean hasSaved = true;
        Bitmap bitmap = view.getDrawingCache();
        // The same file name is passed on every call.
        String imagePath = MediaFileUtils.getCachePath("screen_shot.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // Quality 100 is the highest JPEG setting. Any exception while opening or writing
            // marks the save as failed, so ERROR is sent instead of a gallery copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
            hasSaved = false;
        }
        // 关闭失败不影响已写入的结果
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Released only after the bitmap taken from the cache has been compressed to the file.
        view.destroyDrawingCache();

        if (hasSaved) {
            // The screenshot then follows the same gallery path as savePictureToGallery but
            // replies under the takeScreenShot event name.
            copyFileToGalleryOnUiThread(instance, imagePath, "NativeFunc.takeScreenShot");
        } else {
            JsbBridge.sendEvent("NativeFunc.takeScreenShot", "ERROR");
        }
    }

    /**
     * 退出App
     */
    public static void exitApp(String jsonObjectStr) {
        AppActivity instance = AppActivity.getActivity();
        if (instance == null) {
            return;
        }

        // Finishing the activity and exiting are done on the UI thread; see finishAndExit for how
        // the JSON flags are read.
        instance.runOnUiThread(() -> finishAndExit(jsonObjectStr, instance));
    }

    /**
     * 获取剪切板值
     */
    public static void getClipDatas(String jsonObjectStr) {
        AppActivity instance = AppActivity.getActivity();
        if (instance == null) {
            return;
        }

        instance.runOnUiThread(() -> readClipboard(instance));
    }

    /**
     * 获取设备信息
     */
    public static String getDeviceInfo() {
        // Builds "brand model(android release)". For example, brand "BrandA", model "M1" and
        // release "13" give "BrandA M1(android 13)". If every field is empty, the result is just
        // "android".
        StringBuilder stringBuilder = new StringBuilder();
        String info = Build.BRAND; //品牌
        // The assignments inside the condition fall back from BRAND to MANUFACTURER to PRODUCT,
        // and the first non-empty value is left in info and appended.
        if (!TextUtils.isEmpty(info) || !TextUtils.isEmpty(info = Build.MANUFACTURER) || !TextUtils.isEmpty(info = Build.PRODUCT)) {
            stringBuilder.append(info);
        }
        // The separating space is added only when some brand text was written. With no brand, the
        // result starts directly with the model, as in "M1(android 13)".
        if (stringBuilder.length() > 0) {
            stringBuilder.append(" ");
        }
        info = Build.MODEL;
        if (!TextUtils.isEmpty(info)) {
            stringBuilder.append(info);
        }
        info = Build.VERSION.RELEASE;
        if (!TextUtils.isEmpty(info)) {
            stringBuilder.append("(android ").append(info).append(")");
        } else {
            stringBuilder.append("android");
        }
        return stringBuilder.toString();
    }

    /**
     * 获取启动参数
     */
    public static void getLaunchParam(String jsonObjectStr) {
        // Sends the launchParams map itself, holding whatever handleLaunchIntent has merged so
        // far; it is empty if no launch intent carried parameters.
        JsbBridge.sendEvent("NativeFunc.getLaunchParam", "SUCC", launchParams);
    }

    /**
     * 获取运行时环境信息
     */
    public static void getRuntimeEnvironmentInfo(String jsonObjectStr) {
        // Collected values are sent as a single JSON string; keys whose values are missing or
        // empty are left out rather than sent empty.
        HashMap<String, Object> environmentInfo = new HashMap<>();
        environmentInfo.put("deviceInfo", getDeviceInfo());
        File cacheDir = MediaFileUtils.getCacheDir();
        if (cacheDir != null) {
            environmentInfo.put("cachePath", cacheDir.getAbsolutePath());
        }

        environmentInfo.put("simLocaleCode", getSimLocaleCode());


        // The launch parameters are nested as a map under "launchParam" only when at least one has
        // been recorded.
        if (launchParams.size() > 0) {
            try {
                environmentInfo.put("launchParam", launchParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Language and country come from the default locale and are added only when non-empty.
            String language = Locale.getDefault().getLanguage();
            if (!TextUtils.isEmpty(language)) {
                environmentInfo.put("language", language);
            }
        } catch (Exception e) {
        }

        try {
            String countryCode = Locale.getDefault().getCountry();
            if (!TextUtils.isEmpty(countryCode)) {
                environmentInfo.put("countryCode", countryCode);
            }
        } catch (Exception e) {
        }

        // The reply uses the event name registered for this handler in registerScriptListeners,
        // not the method's own name.
        JsbBridge.sendEvent("NativeFunc.getRuntimeEnvironmenInfo",
                "SUCC", new JSONObject(environmentInfo).toString());
    }

    /**
     * 获取SIM卡国家编码
     */
    public static String getSimLocaleCode() {
        // Returns the SIM's country ISO code. It falls back to "en" when there is no activity, no
        // telephony service, an exception, or an empty code.
        String simLocaleCode = null;
        Activity instance = AppActivity.getActivity();
        if (instance != null) {
            try {
                TelephonyManager telManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
                //获取SIM卡所属国家
                if (telManager != null) {
                    simLocaleCode = telManager.getSimCountryIso();
                }
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(simLocaleCode)) {
            return simLocaleCode;
        }

        return "en";
    }

    /**
     * Must run before the script sends these events, or they reach no handler. The
     * getSimLocaleCode event is routed to replySimLocaleCode, which wraps the value in JSON
     * instead of returning it.
     */
    public static void registerScriptListeners() {
        JsbBridgeWrapper scriptBridge = JsbBridgeWrapper.getInstance();
        scriptBridge.addScriptEventListener("NativeFunc.exitApp", NativeFunc::exitApp);
        scriptBridge.addScriptEventListener("NativeFunc.getRuntimeEnvironmenInfo", NativeFunc::getRuntimeEnvironmentInfo);
        scriptBridge.addScriptEventListener("NativeFunc.getLaunchParam", NativeFunc::getLaunchParam);
        scriptBridge.addScriptEventListener("NativeFunc.getClipDatas", NativeFunc::getClipDatas);
        scriptBridge.addScriptEventListener("NativeFunc.getSimLocaleCode", NativeFunc::replySimLocaleCode);
        scriptBridge.addScriptEventListener("NativeFunc.setKeepScreenOn", NativeFunc::setKeepScreenOn);
        scriptBridge.addScriptEventListener("NativeFunc.openAppDetailOnGooglePlay", NativeFunc::openAppDetailOnGooglePlay);
        scriptBridge.addScriptEventListener("NativeFunc.share", NativeFunc::share);
        scriptBridge.addScriptEventListener("NativeFunc.takeScreenShot", NativeFunc::takeScreenShot);
        scriptBridge.addScriptEventListener("NativeFunc.savePictureToGallery", NativeFunc::savePictureToGallery);
    }

    /**
     * Both flags default to true, so empty or unparsable JSON finishes the activity and ends the
     * process. For example, {"isExit":false} moves the task back and finishes but keeps the
     * process running.
     */
    private static void finishAndExit(String jsonObjectStr, AppActivity instance) {
        boolean isFinish = true;
        boolean isExit = true;
        if (!TextUtils.isEmpty(jsonObjectStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectStr);
                isFinish = MyJsonReader.getBoolean(jsonObject, "isFinish", true);
                isExit = MyJsonReader.getBoolean(jsonObject, "isExit", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The isFinishing check skips a second finish when one is already under way. Moving
            // the task to the back first takes it off screen before finishing.
            if (isFinish && !instance.isFinishing()) {
                instance.moveTaskToBack(true);
                instance.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isExit) {
            // Runs whether or not finishing succeeded, ending the process with status 0.
            System.exit(0);
        }
    }

    /**
     * Replies with every clip item whose text can be read, keyed "0", "1" and so on.
     */
    private static void readClipboard(AppActivity instance) {
        HashMap<String, Object> clipDatas = new HashMap<>();
        ClipboardManager clipboardManager = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            // 剪切板可能有多条数据，全部返回
            for (int i = 0; i < clipData.getItemCount(); i++) {
                try {
                    ClipData.Item item = clipData.getItemAt(i);
                    CharSequence charSequence = item.getText();
                    // Keys use the map's current size, so a skipped item leaves no gap. For
                    // example, items text, non-text, text give keys "0" and "1", because a null
                    // getText throws inside the try and that item is dropped.
                    clipDatas.put(String.valueOf(clipDatas.size()), charSequence.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty or unreadable clipboard still answers SUCC, but without a data map.
        if (clipDatas.size() > 0) {
            JsbBridge.sendEvent("NativeFunc.getClipDatas", "SUCC", clipDatas);
        } else {
            JsbBridge.sendEvent("NativeFunc.getClipDatas", "SUCC");
        }
    }

    /**
     * Unlike getSimLocaleCode, which returns a plain string, this replies with {"simLocaleCode":
     * code} as a JSON string.
     */
    private static void replySimLocaleCode(String jsonObjectStr) {
        String simLocaleCode = getSimLocaleCode();
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put("simLocaleCode", simLocaleCode);
        JsbBridge.sendEvent("NativeFunc.getSimLocaleCode",
                "SUCC", new JSONObject(infoMap).toString());
    }

    /**
     * 等待存储权限授予后要保存到相册的图片路径
     */
    private static String pendingSavePath;

    /**
     * 将图片文件保存到系统相册
     */
    public static void savePictureToGallery(String jsonObjectStr) {
        AppActivity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        String callbackName = "NativeFunc.savePictureToGallery";
        JSONObject jsonObject = null;
        // Missing or unparsable JSON leaves jsonObject null and leads to PARAM_ERROR.
        if (!TextUtils.isEmpty(jsonObjectStr)) {
            try {
                jsonObject = new JSONObject(jsonObjectStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (jsonObject != null) {
            String fileName = MyJsonReader.getString(jsonObject, "fileName");
            // An empty fileName is answered with PARAM_ERROR by copyFileToGalleryOnUiThread;
            // otherwise the copy runs on the UI thread.
            copyFileToGalleryOnUiThread(instance, fileName, callbackName);
        } else {
            JsbBridge.sendEvent(callbackName, "PARAM_ERROR");
        }
    }

    /**
     * 获得存储权限以后，将文件保存到相册
     */
    static void saveToGalleryAfterPermission(String callbackName) {
        // Called from the permission callback set up in copyFileToGallery, so it depends on
        // pendingSavePath having been set there before the request.
        insertImageToGallery(callbackName);
    }

    /**
     * 保存文件到系统相册
     */
    private static void insertImageToGallery(String callbackName) {
        // Inserts the file at pendingSavePath; without an activity it returns without replying.
        Activity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        boolean isSuccess = false;
        try {
            // insertImage copies the image into the media store under a name built from the
            // current time in milliseconds. It returns the new entry's URI string, or null on
            // failure.
            String saveUrl = MediaStore.Images.Media.insertImage(instance.getContentResolver(), pendingSavePath,
                    "pokerx_" + System.currentTimeMillis(), null);

            if (saveUrl != null) {
                // The scan broadcast lets the media scanner pick up the new entry. Success is
                // reported only when a URI came back.
                instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(saveUrl)));
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsbBridge.sendEvent(callbackName, isSuccess ? "SUCC" : "ERROR");
    }

    private static void copyFileToGalleryOnUiThread(AppActivity instance, String fileName, String callbackName) {
        // An empty name is rejected right away on the calling thread; only a non-empty name leads
        // to a copy on the UI thread.
        if (!TextUtils.isEmpty(fileName)) {
            instance.runOnUiThread(() -> {
                copyFileToGallery(fileName, instance, callbackName);
            });
        } else {
            JsbBridge.sendEvent(callbackName, "PARAM_ERROR");
        }
    }

    /**
     * 将沙盒中的图片文件保存到系统相册
     */
    private static void copyFileToGallery(String fileName, AppActivity instance, String callbackName) {
        boolean saveResult = false;
        // A file that does not exist skips both branches and ends in ERROR.
        File srcFile = new File(fileName);
        if (srcFile.exists()) {
            // Before Android 10, storage permission is needed. The path is kept in the static
            // pendingSavePath, so only the most recent request's path is used. The method then
            // returns without replying, and the reply comes from the permission callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 保存到手机外部存储上
                pendingSavePath = fileName;
                JsbBridge.addPermissionCallback(2002,
                        new JsbBridge.PermissionCallback() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                            }

                            @Override
                            public void onPermissionResult(int requestCode, String grantResult) {
                                // Request code 2002 matches the requestPermissions call below. The
                                // grant result is compared to PERMISSION_GRANTED ignoring case;
                                // any other value replies PERMISSION_DENIED.
                                if (requestCode == 2002) {
                                    if ("PERMISSION_GRANTED".equalsIgnoreCase(grantResult)) {
                                        NativeFunc.saveToGalleryAfterPermission(callbackName);
                                    } else {
                                        JsbBridge.sendEvent(callbackName, "PERMISSION_DENIED");
                                    }
                                }
                            }
                        });
                // Requested after the callback is registered so that the result can find it.
                PermissionUtils.requestPermissions(instance, PermissionUtils.storagePermissions,
                        2002);
                return;
            } else {
                /*
                 大于Android 10时推出了“分区存储”概念
                 简单来说，就是在外部存储上，设立了共享目录和私有目录
                 应用可以无需申请READ/WRITE EXTERNAL STORAGE权限
                 访问自己私有目录内的内容，而对共享目录的访问需要使用系统提供的API：MediaStore，类似数据库访问
                 */
                try {
                    // On Android 10 and later, a MediaStore row is created in DCIM with the source
                    // file's name and a JPEG MIME type. The file's bytes are then streamed into
                    // the returned URI, with no storage permission needed.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                    ContentResolver cr = instance.getContentResolver();
                    Uri imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    if (imageUri != null) {
                        // Try-with-resources closes both streams. saveResult becomes true only if
                        // the copy finished without an exception.
                        try (OutputStream os = cr.openOutputStream(imageUri);
                             FileInputStream fis = new FileInputStream(srcFile)) {
                            MediaFileUtils.copyStream(fis, os);
                        }

                        saveResult = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on Android 10 and later or when the file is missing; the older-version branch
        // has already returned.
        if (saveResult) {
            JsbBridge.sendEvent(callbackName, "SUCC");
        } else {
            JsbBridge.sendEvent(callbackName, "ERROR");
        }
    }

    /**
     * 设置屏幕常亮
     */
    public static void setKeepScreenOn(String jsonObjectStr) {
        AppActivity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        // Window flags are changed on the UI thread.
        instance.runOnUiThread(() -> applyKeepScreenOn(jsonObjectStr, instance));
    }

    private static void applyKeepScreenOn(String jsonObjectStr, AppActivity instance) {
        // Defaults to false, so missing or unparsable JSON clears the keep-screen-on flag.
        // {"enabled":true} sets it.
        boolean enabled = false;
        if (!TextUtils.isEmpty(jsonObjectStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectStr);
                enabled = MyJsonReader.getBoolean(jsonObject, "enabled");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (enabled) {
            instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 跳转到GooglePlay的应用详情页面
     * 也可用于跳转GooglePlay查看某个包
     */
    public static void openAppDetailOnGooglePlay(String jsonObjectStr) {
        Activity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        String packageName = null;
        String defaultUrl = null;
        if (!TextUtils.isEmpty(jsonObjectStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectStr);
                // JSONObject.getString throws when a key is absent. A missing packageName
                // therefore leaves both values null, and a missing defaultUrl keeps packageName
                // but leaves defaultUrl null.
                packageName = jsonObject.getString("packageName");
                defaultUrl = jsonObject.getString("defaultUrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without a package name, the app's own package is shown.
        if (TextUtils.isEmpty(packageName)) {
            packageName = instance.getPackageName();
        }

        try {
            // The market URI is aimed at the Play Store package. If that package is not installed,
            // resolveActivity returns null and the web page path is used.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // 指定具体的应用包，这里是GooglePlay
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 没有可处理的应用时改用网页链接
            if (intent.resolveActivity(instance.getPackageManager()) != null) {
                instance.startActivity(intent);
            } else {
                openPlayStoreWebPage(packageName, defaultUrl);
            }
        } catch (Exception e) {
            // 跳转失败时改用网页链接
            openPlayStoreWebPage(packageName, defaultUrl);
        }
    }

    /**
     * 通过网页链接跳转至GooglePlay的APP详细页面，
     * 失败时打开defaultUrl
     */
    public static void openPlayStoreWebPage(String packageName, String defaultUrl) {
        // The web URL is also restricted to the Play Store package, so startActivity throws when
        // it is absent. Then defaultUrl is opened through CocosHelper.openURL if it is non-empty;
        // otherwise nothing happens and no event is sent.
        Activity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        if (TextUtils.isEmpty(packageName)) {
            packageName = instance.getPackageName();
        }

        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 这里指定了包名，交给Google Play来处理
            // 这种情况下Google Play没有安装则会抛异常
            intent.setPackage("com.android.vending");
            instance.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            if (!TextUtils.isEmpty(defaultUrl)) {
                CocosHelper.openURL(defaultUrl);
            }
        }
    }

    public static void share(String jsonObjectStr) {
        Activity instance = AppActivity.getActivity();

        if (instance == null) {
            return;
        }

        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(jsonObjectStr)) {
            try {
                jsonObject = new JSONObject(jsonObjectStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (jsonObject != null) {
            // Only type 1 (plain text) is accepted; any other type replies ERROR.
            int type = MyJsonReader.getInt(jsonObject, "type");
            if (1 != type) { // 仅支持文本分享
                JsbBridge.sendEvent("NativeFunc.share", "ERROR");
                return;
            }
            // For example, {"type":1,"text":"hi"} sends "hi" through ACTION_SEND. An optional
            // packageName limits the target to that app.
            String text = MyJsonReader.getString(jsonObject, "text");
            if (!TextUtils.isEmpty(text)) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                String packageName = MyJsonReader.getString(jsonObject, "packageName");
                if (!TextUtils.isEmpty(packageName)) {
                    intent.setPackage(packageName);
                }
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    if (intent.resolveActivity(instance.getPackageManager()) != null) {
                        // SUCC is sent only after the share activity has started; an exception
                        // while resolving or starting leads to ERROR.
                        instance.startActivity(intent);
                        JsbBridge.sendEvent("NativeFunc.share", "SUCC");
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JsbBridge.sendEvent("NativeFunc.share", "ERROR");
                return;
            }
        }
        // Reached for missing or unparsable JSON, or for empty text.
        JsbBridge.sendEvent("NativeFunc.share", "PARAM_ERROR");
    }

    /**
     * 处理App被拉起时的跳转参数（通知，Scheme）
     *
     * @param intent     包含跳转的数据
     * @param notifyGame 是否发送事件给游戏
     */
    public static void handleLaunchIntent(Intent intent, boolean notifyGame) {
        HashMap<String, Object> resultParams = new HashMap<>();

        // A type extra of 1 marks a notification launch; any other value, including the -1
        // default, is treated as a possible deep link.
        int type = intent.getIntExtra("type", -1);
        if (1 == type) { // 通知
            String path = intent.getStringExtra("path");
            // A notification needs a non-empty path extra. Every extra, including type, path and
            // scheme themselves, is then copied after scheme and schemeType, so an extra with
            // either of those names overwrites them.
            if (!TextUtils.isEmpty(path)) {
                resultParams.put("scheme", intent.getStringExtra("scheme"));
                resultParams.put("schemeType", path);
                Bundle bundle = intent.getExtras();
                Set<String> keys = null;
                if (bundle != null) {
                    keys = bundle.keySet();
                }
                if (keys != null && keys.size() > 0) {
                    for (String key : keys) {
                        resultParams.put(key, bundle.get(key));
                    }
                }
            }
        } else {
            Uri uri = intent.getData();
            Set<String> keys = null;
            // Scheme类型的跳转
            if (uri != null) {
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    try {
                        // getQueryParameterNames throws for opaque URIs; such links then record
                        // nothing.
                        keys = uri.getQueryParameterNames();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (keys != null && keys.size() > 0) {
                        resultParams.put("scheme", uri.getScheme());
                        resultParams.put("schemeType", path);

                        for (String key : keys) {
                            String value = uri.getQueryParameter(key);
                            if (!TextUtils.isEmpty(value)) {
                                resultParams.put(key, value);
                            }
                        }
                    }
                }
            }
        }

        // Merged keys overwrite same-named entries, while earlier keys are kept, so launchParams
        // builds up across launches.
        if (resultParams.size() > 0) {
            // 合并到启动参数中
            for (String key : resultParams.keySet()) {
                launchParams.put(key, resultParams.get(key));
            }
        }

        // When notifyGame is true, the game is notified even if no parameters were found; in that
        // case it receives an empty map.
        if (notifyGame) {
            JsbBridge.sendEvent("NativeFunc.newLaunch", "SUCC", resultParams);
        }
    }
}
