/*
 * Lets script code ask for an image from the gallery or the camera, optionally cropped to a square
 * icon, and reports each outcome back as a JsbBridge event. registerHandlers must run first: it
 * registers the three activity-result launchers on the AppActivity and adds the two script
 * listeners. pickImage or pickAndCropIcon stores the parsed options and the static pickMode, then
 * opens the picker or the camera, asking for camera permission under request code 2001 when
 * needed. Gallery results go through ImageCache.cacheContentUri and camera results through a media
 * scan, and both meet in deliverResult, which either reports the image or hands it to UCrop for
 * onCropResult to finish. All state is static, so a second request started before the first one
 * reports overwrites pickMode, the options and cameraUri.
 */
package app.album;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;
import com.yalantis.ucrop.UCrop;

import bridge.JsbBridge;
import com.cocos.lib.MyJsonReader;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class FilePicker {
    /**
     * Picks the event name used by the shared send helpers and the branch that deliverResult and
     * onMediaScanned take.
     */
    private enum PickMode {
        PICK_IMAGE,
        PICK_AND_CROP_ICON,
    }

    /**
     * Set by pickImage or pickAndCropIcon before anything is launched, and read by every later
     * callback, so it has to stay unchanged until the flow has reported.
     */
    private static PickMode pickMode = PickMode.PICK_IMAGE;
    /**
     * Options of the last pickImage call, null when its argument string was empty; read for
     * isFromCamera, isGenThumb, thumbWidth and thumbHeight.
     */
    private static JSONObject imageOptions = null;
    /**
     * Options of the last pickAndCropIcon call, null when its argument string was empty; read for
     * isFromCamera and for width, the crop output size.
     */
    private static JSONObject cropOptions = null;
    /**
     * Plain file-scheme URI of the temp file the camera writes into; onCameraResult scans its
     * path, or an empty path if no camera launch has set it.
     */
    private static Uri cameraUri = null;

    /**
     * These stay null until registerHandlers runs with an activity, and launchPicker, launchCamera
     * and startCrop call them without a check.
     */
    private static ActivityResultLauncher<Intent> pickLauncher = null;
    private static ActivityResultLauncher<Intent> cameraLauncher = null;
    private static ActivityResultLauncher<Intent> cropLauncher = null;

    /**
     * Each send helper maps the current pickMode to its event name, so the status reaches the
     * listener of the flow that was started.
     */
    private static void sendPermissionDenied() {
        if (pickMode == PickMode.PICK_IMAGE) {
            JsbBridge.sendEvent("FilePicker.pickImage", "PERMISSION_DENIED");
        } else if (pickMode == PickMode.PICK_AND_CROP_ICON) {
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "PERMISSION_DENIED");
        }
    }

    private static void sendError() {
        if (pickMode == PickMode.PICK_IMAGE) {
            JsbBridge.sendEvent("FilePicker.pickImage", "ERROR");
        } else if (pickMode == PickMode.PICK_AND_CROP_ICON) {
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "ERROR");
        }
    }

    private static void sendUserCancel() {
        if (pickMode == PickMode.PICK_IMAGE) {
            JsbBridge.sendEvent("FilePicker.pickImage", "USER_CANCEL");
        } else if (pickMode == PickMode.PICK_AND_CROP_ICON) {
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "USER_CANCEL");
        }
    }

    /**
     * On success the photo file is handed to MediaScannerConnection, and the flow continues in
     * onMediaScanned once the scan reports; any other result code is reported as USER_CANCEL.
     */
    public static void onCameraResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            AppActivity activity = AppActivity.getActivity();
            String path = cameraUri != null ? cameraUri.getPath() : "";
            MediaScannerConnection.scanFile(
                activity,
                new String[]{ path },
                null,
                (scanPath, scanUri) -> onMediaScanned(scanPath, scanUri)
            );
        } else {
            sendUserCancel();
        }
    }

    /**
     * The chosen content URI is cached with the flag true, and its ContentValues go to
     * deliverResult with fromCamera false, which lets a changed cache entry be saved.
     */
    public static void onPickResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            AppActivity activity = AppActivity.getActivity();
            Uri uri = data.getData();
            deliverResult(ImageCache.cacheContentUri(activity, uri, true), false);
        } else {
            sendUserCancel();
        }
    }

    /**
     * Only the crop flow reaches this callback, so it reports under pickAndCropIcon directly. The
     * crop is scaled to a square of cropOptions width, for example the default 250 gives 250 x
     * 250; if scaling returns an empty path, the unscaled crop path is reported instead.
     */
    public static void onCropResult(int resultCode, Intent data) {
        AppActivity activity = AppActivity.getActivity();
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = UCrop.getOutput(data);
            String path = MediaFileUtils.getPath(activity, uri);
            int maxSize = MyJsonReader.getInt(cropOptions, "width", 250);
            String outPath = ImageCache.scaleImage(path, maxSize, maxSize);
            if (TextUtils.isEmpty(outPath)) {
                outPath = path;
            }

            HashMap<String, Object> output = new HashMap<>();
            output.put("path", outPath);
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "SUCC", output);
        } else {
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "USER_CANCEL");
        }
    }

    /**
     * Without values or a "v2" entry (the picked content could not be cached) this reports ERROR.
     */
    private static void deliverResult(ContentValues values, boolean fromCamera) {
        if (values == null || !values.containsKey("v2")) {
            sendError();
            return;
        }

        // v2 holds a file name that getCachePath resolves; the resulting path is both the reported
        // image and the crop source.
        String v2 = values.getAsString("v2");
        String path = MediaFileUtils.getCachePath(v2);
        if (pickMode == PickMode.PICK_IMAGE) {
            HashMap<String, Object> output = new HashMap<>();
            boolean isGenThumb = MyJsonReader.getBoolean(imageOptions, "isGenThumb");
            if (isGenThumb) {
                // A thumbnail name stored in v4 is reused only if that file exists in the cache
                // directory and its length equals the recorded v5; for example, recorded 4096
                // against 4000 bytes on disk forces a new thumbnail.
                String thumbNail = values.containsKey("v4") ? values.getAsString("v4") : null;
                if (thumbNail == null || thumbNail.length() <= 0) {
                    thumbNail = null;
                } else {
                    File thumbFile = new File(MediaFileUtils.getCacheDir(), thumbNail);
                    if (!thumbFile.exists() || values.getAsLong("v5") != thumbFile.length()) {
                        thumbNail = null;
                    } else {
                        thumbNail = thumbFile.getAbsolutePath();
                    }
                }

                // If the thumbnail is not generated.
                if (thumbNail == null) {
                    // Builds a new thumbnail at thumbWidth x thumbHeight, 250 x 250 by default; on
                    // success its name and size replace v4 and v5, and isChange marks the entry
                    // for saving.
                    thumbNail = ImageCache.cacheScaledImage(
                        path,
                        MyJsonReader.getInt(imageOptions, "thumbWidth", 250),
                        MyJsonReader.getInt(imageOptions, "thumbHeight", 250)
                    );

                    if (thumbNail != null) {
                        File file = new File(thumbNail);
                        values.put("isChange", true);
                        values.put("v4", file.getName());
                        values.put("v5", file.length());
                    }
                }

                // If generation failed, the key is still sent, with a null value.
                output.put("thumbPath", thumbNail);
            }

            // Only gallery picks save the entry, and the isChange marker is removed first so the
            // values passed to saveCacheEntry no longer carry it.
            if (!fromCamera && values.containsKey("isChange") && values.getAsBoolean("isChange")) {
                values.remove("isChange");
                ImageCache.saveCacheEntry(values);
            }

            output.put("path", path);
            JsbBridge.sendEvent("FilePicker.pickImage", "SUCC", output);
        } else if (pickMode == PickMode.PICK_AND_CROP_ICON) {
            // Nothing is reported here in crop mode; the outcome comes later from onCropResult, or
            // as ERROR from startCrop.
            startCrop(path);
        }
    }

    /**
     * AndroidX requires registerForActivityResult to be called before the activity is started, so
     * this belongs in early activity setup; without an activity the launchers stay null, but the
     * script listeners are still added.
     */
    public static void registerHandlers() {
        AppActivity activity = AppActivity.getActivity();
        if (activity != null) {
            pickLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> handlePickActivityResult(result)
            );

            cameraLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> handleCameraActivityResult(result)
            );

            cropLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> handleCropActivityResult(result)
            );
        }

        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.addScriptEventListener("FilePicker.pickImage", FilePicker::pickImage);
        bridge.addScriptEventListener("FilePicker.pickAndCropIcon", FilePicker::pickAndCropIcon);
    }

    /**
     * In PICK_IMAGE mode the scanned photo is recompressed at quality 100, and the original is
     * deleted only when compression returns a new path; crop mode keeps the raw photo. The
     * ContentValues built here carry v2 and v3 only, and fromCamera true keeps deliverResult from
     * saving them.
     */
    private static void onMediaScanned(String scanPath, Uri scanUri) {
        String path = scanPath;
        if (pickMode == PickMode.PICK_IMAGE) {
            String compressedPath = ImageCache.compressFile(scanPath, -1, -1, 100, true);
            if (compressedPath != null) {
                MediaFileUtils.deleteFile(scanPath);
                path = compressedPath;
            }
        }

        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put("v2", file.getName());
        values.put("v3", file.length());
        deliverResult(values, true);
    }

    /**
     * Registered by startCameraFlow under code 2001, and only that code is handled: a
     * case-insensitive PERMISSION_GRANTED launches the camera, while any other result string
     * reports PERMISSION_DENIED for the current mode.
     */
    private static final JsbBridge.PermissionCallback permissionListener = new JsbBridge.PermissionCallback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Do nothing.
        }

        @Override
        public void onPermissionResult(int requestCode, String result) {
            if (requestCode == 2001) {
                if ("PERMISSION_GRANTED".equalsIgnoreCase(result)) {
                    launchCamera();
                } else {
                    sendPermissionDenied();
                }
            }
        }
    };

    /**
     * These adapters unpack each ActivityResult into the public on*Result methods.
     */
    private static void handlePickActivityResult(ActivityResult result) {
        onPickResult(result.getResultCode(), result.getData());
    }

    private static void handleCameraActivityResult(ActivityResult result) {
        onCameraResult(result.getResultCode());
    }

    private static void handleCropActivityResult(ActivityResult result) {
        onCropResult(result.getResultCode(), result.getData());
    }

    /**
     * The crop always writes to the same crop_icon.jpg in the cache directory, so each crop
     * replaces the last one. The options fix a 1:1 aspect ratio and JPEG output at quality 100,
     * and any exception while building or launching the intent is reported as ERROR.
     */
    private static void startCrop(String path) {
        AppActivity activity = AppActivity.getActivity();
        if (activity == null) {
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "ERROR");
            return;
        }

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setMaxBitmapSize(-1);
        options.withAspectRatio(1, 1);

        try {
            File cacheDir = MediaFileUtils.getCacheDir();
            File destFile = new File(cacheDir, "crop_icon.jpg");
            Uri srcUri = Uri.fromFile(new File(path));
            Uri dstUri = Uri.fromFile(destFile);
            UCrop cropper = UCrop.of(srcUri, dstUri).withOptions(options);
            Intent intent = cropper.getIntent(activity);
            cropLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "ERROR");
        }
    }

    private static void launchPicker() {
        AppActivity activity = AppActivity.getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            pickLauncher.launch(intent);
        } else {
            sendError();
        }
    }

    /**
     * cameraUri keeps the plain file path for the later scan, while the camera app receives a
     * FileProvider URI under the authority package name plus ".cocos.file_provider", with access
     * granted to apps that handle the intent. If the launch throws, ERROR is sent and the temp
     * file is deleted; a missing activity or temp file falls through to the final sendError.
     */
    private static void launchCamera() {
        Activity activity = AppActivity.getActivity();
        if (activity != null) {
            String authority = activity.getPackageName() + ".cocos.file_provider";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File targetFile = MediaFileUtils.createTempFile(".jpg");
            if (targetFile != null) {
                cameraUri = Uri.parse("file:" + targetFile.getAbsolutePath());
                Uri uri = FileProvider.getUriForFile(activity, authority, targetFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                PermissionUtils.grantUriPermissionToIntentApps(activity, intent, uri);
                try {
                    cameraLauncher.launch(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError();

                    // Delete the unused file.
                    try {
                        targetFile.delete();
                    } catch (SecurityException e0) {
                        e0.printStackTrace();
                    }
                    return;
                }
            }
        }
        sendError();
    }

    /**
     * A malformed options string throws in the JSONObject constructor and is reported as
     * PARAM_ERROR; pickMode is only set after parsing succeeds, so a parse failure leaves the
     * previous mode in place.
     */
    public static void pickAndCropIcon(String options) {
        try {
            if (TextUtils.isEmpty(options)) {
                cropOptions = null;
            } else {
                cropOptions = new JSONObject(options);
            }

            pickMode = PickMode.PICK_AND_CROP_ICON;
            if (MyJsonReader.getBoolean(cropOptions, "isFromCamera")) {
                startCameraFlow();
            } else {
                launchPicker();
            }
        } catch (Exception e) {
            e.printStackTrace();
            JsbBridge.sendEvent("FilePicker.pickAndCropIcon", "PARAM_ERROR");
        }
    }

    /**
     * Works like pickAndCropIcon, but sets PICK_IMAGE so the result is reported directly instead
     * of being cropped.
     */
    public static void pickImage(String options) {
        try {
            if (TextUtils.isEmpty(options)) {
                imageOptions = null;
            } else {
                imageOptions = new JSONObject(options);
            }

            pickMode = PickMode.PICK_IMAGE;
            if (MyJsonReader.getBoolean(imageOptions, "isFromCamera")) {
                startCameraFlow();
            } else {
                launchPicker();
            }
        } catch (Exception e) {
            e.printStackTrace();
            JsbBridge.sendEvent("FilePicker.pickImage", "PARAM_ERROR");
        }
    }

    /**
     * Launches at once when isCameraPermissionRequested is false or CAMERA is already held.
     * Otherwise the callback is added under 2001 before the request is made, so the permission
     * result finds its listener.
     */
    private static void startCameraFlow() {
        AppActivity activity = AppActivity.getActivity();
        if (activity == null) {
            sendError();
        } else if (!PermissionUtils.isCameraPermissionRequested(activity) ||
                   PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
            launchCamera();
        } else {
            JsbBridge.addPermissionCallback(2001, permissionListener);
            PermissionUtils.requestPermission(activity, Manifest.permission.CAMERA, 2001);
        }
    }
}
