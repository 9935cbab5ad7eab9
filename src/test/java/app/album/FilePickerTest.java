/*
 * These tests drive FilePicker the way the script does. They dispatch an event, find the screen
 * that was started for a result, answer it with a result intent, and then read the last JSON the
 * bridge sent back for that event. Along the way they check that results are named by their MD5,
 * that EXIF rotation is applied, that thumbnails and cache hits are reused, and the camera
 * permission flow under request code 2001. They also check the crop screen's options,
 * ImageCache.compressFile, and CacheDbHelper.putEntry. setUp clears static caches first, so every
 * test starts from its own fresh activity.
 */
package app.album;

import static android.Manifest.permission.CAMERA;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.cocos.lib.JsbBridgeWrapper;
import com.ddl.pokerx.AppActivity;
import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    /**
     * THUMB asks for a 64 by 48 thumbnail next to the picked file.
     */
    static final String PICK = "FilePicker.pickImage", CROP = "FilePicker.pickAndCropIcon",
        THUMB = "{\"isGenThumb\":true,\"thumbWidth\":64,\"thumbHeight\":48}";
    /**
     * The test bridge records the events sent to the script; lastEvent gives the newest payload
     * for a name, or null if there is none.
     */
    final JsbBridgeWrapper js = JsbBridgeWrapper.getInstance();
    AppActivity a;
    File src;

    @Before
    public void setUp() throws Exception {
        // ImageCache's static helper is reset so that this test opens a database with its own
        // activity, not the helper left over from an earlier test.
        Field f = ImageCache.class.getDeclaredField("dbHelper");
        f.setAccessible(true);
        f.set(null, null);
        // FileProvider keeps each authority's roots, built from the first test's cache dir.
        f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        // The activity is built only after the resets, so its onCreate registers the handlers
        // against the fresh state.
        a = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Events sent while the activity was being created are dropped, so lastEvent only sees
        // what this test causes.
        js.sentEvents.clear();
        src = new File(a.getFilesDir(), "a.jpg");
    }

    /** A noisy w x h JPEG with the EXIF orientation given. */
    File jpeg(File f, int w, int h, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeding with the width makes same-sized images byte-identical, so repeated picks of one
        // source give the same MD5.
        Random r = new Random(w);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, r.nextInt() | 0xff000000);
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        ExifInterface e = new ExifInterface(f.getPath());
        // EXIF 6 means rotate 90 degrees clockwise and 8 means 270; a 400x300 image tagged 6 is
        // expected back as 300x400.
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        e.saveAttributes();
        return f;
    }

    static String size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, to get the dimensions without decoding the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth + "x" + o.outHeight;
    }

    String code(String event) throws Exception {
        return new JSONObject(js.lastEvent(event)).getString("code");
    }

    JSONObject data(String event) throws Exception {
        return new JSONObject(js.lastEvent(event)).getJSONObject("data");
    }

    /** The next activity started for a result, past the permission dialog (2001). */
    Intent next() {
        IntentForResult r;
        // Returns null once nothing else has been started, which lets cameraPermissionDenied check
        // that the camera never opened.
        do r = shadowOf(a).getNextStartedActivityForResult(); while (r != null && r.requestCode == 2001);
        return r == null ? null : r.intent;
    }

    void reply(Intent i, int code, Intent data) {
        shadowOf(a).receiveResult(i, code, data);
    }

    /** Plays the script asking, and the gallery answering with the file. */
    JSONObject pick(String options, File file) throws Exception {
        js.dispatchEventToNative(PICK, options);
        Intent i = next();
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        // A file URI makes MediaFileUtils.getPath hand back its path as is, with no copy into the
        // cache.
        reply(i, RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return data(PICK);
    }

    /** Plays the camera writing a photo to its output file (the only one in the cache), then the scanner. */
    void shoot(File photo) throws Exception {
        Intent i = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        // The camera is given a FileProvider URI under the app's authority, pointing at the temp
        // file just made in the album cache.
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.ddl.pokerx.cocos.file_provider", out.getAuthority());
        File f = MediaFileUtils.getCacheDir().listFiles()[0];
        assertEquals(f.getName(), out.getLastPathSegment());
        // Writing the photo into that file plays the part of the camera app.
        Files.copy(photo.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        reply(i, RESULT_OK, null);
        // The scan is completed by hand: the path the code gave the scanner is passed to its
        // private callback along with a null URI.
        Method m = FilePicker.class.getDeclaredMethod("onMediaScanned", String.class, Uri.class);
        m.setAccessible(true);
        m.invoke(null, ShadowMediaScannerConnection.getSavedPaths().iterator().next(), null);
    }

    /** Checks the crop screen's intent, plays it writing its output; gives the icon's size. */
    String crop() throws Exception {
        Intent i = next();
        Uri out = i.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        assertEquals(MediaFileUtils.getCachePath("crop_icon.jpg"), out.getPath());
        // The crop screen gets the 40x30 image that was picked, a square aspect, JPEG at quality
        // 100, and a max bitmap size of -1.
        assertEquals("40x30", size(i.<Uri>getParcelableExtra(UCrop.EXTRA_INPUT_URI).getPath()));
        assertEquals(1f, i.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals("JPEG", i.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME));
        assertEquals(100, i.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 0));
        assertEquals(-1, i.getIntExtra(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, 0));
        // The crop output is written at 300x300; it comes back scaled to the requested width,
        // 120x120 for width 120 and 250x250 when no width is given.
        jpeg(new File(out.getPath()), 300, 300, 1);
        reply(i, RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        assertEquals("SUCC", code(CROP));
        return size(data(CROP).getString("path"));
    }

    @Test
    public void pickImageFromGalleryIsCachedByMd5() throws Exception {
        // Stored as 300x400, because orientation 6 is applied to the pixels.
        jpeg(src, 400, 300, 6);
        JSONObject d = pick("{}", src);
        assertFalse(d.has("thumbPath"));
        String path = d.getString("path");
        // The stored file is named by the MD5 of its own content.
        assertEquals(MediaFileUtils.getCachePath(MediaFileUtils.getFileMd5(path)), path);
        assertEquals("300x400", size(path));
        // A hit reuses the stored file; a thumbnail is made and stored with the entry.
        new File(path).setLastModified(1000);
        d = pick(THUMB, src);
        assertEquals(path, d.getString("path"));
        // An unchanged modification time shows the hit reused the file and did not rewrite it.
        assertEquals(1000, new File(path).lastModified());
        String thumb = d.getString("thumbPath");
        assertEquals("64x48", size(thumb));
        new File(thumb).setLastModified(1000);
        assertEquals(thumb, pick(THUMB, src).getString("thumbPath"));
        assertEquals(1000, new File(thumb).lastModified());
        // Files whose length changed are made again.
        for (String p : new String[]{ path, thumb }) new FileOutputStream(p).close();
        // Making the files again gives the same paths, so the whole answer matches the earlier
        // one.
        assertEquals(d.toString(), pick(THUMB, src).toString());
        assertEquals("300x400", size(path));
        assertEquals("64x48", size(thumb));
    }

    @Test
    public void cancelAndBadOptions() throws Exception {
        js.dispatchEventToNative(PICK, "{}");
        reply(next(), RESULT_CANCELED, null);
        assertEquals("USER_CANCEL", code(PICK));
        // Options that are not JSON are rejected at once, before any screen opens.
        js.dispatchEventToNative(PICK, "not json");
        assertEquals("PARAM_ERROR", code(PICK));
        js.dispatchEventToNative(CROP, "{}");
        reply(next(), RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(src, 40, 30, 1))));
        // After a successful pick, cancelling at the crop screen still ends as USER_CANCEL for the
        // crop event.
        reply(next(), RESULT_CANCELED, null);
        assertEquals("USER_CANCEL", code(CROP));
    }

    @Test
    public void unreadablePickIsAnErrorAndUnreadableCropIsReportedUnscaled() throws Exception {
        // With invalid data no longer allowed, decoding the text file fails the way it would on a
        // device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(src.toPath(), "not an image".getBytes());
        js.dispatchEventToNative(PICK, "{}");
        reply(next(), RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertEquals("ERROR", code(PICK));
        js.dispatchEventToNative(CROP, "{}");
        reply(next(), RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(src, 40, 30, 1))));
        Intent i = next();
        Uri out = i.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output was never written, so the path comes back unscaled.
        reply(i, RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        assertEquals(out.getPath(), data(CROP).getString("path"));
    }

    @Test
    public void pickImageFromCameraAsksPermissionAndRecompresses() throws Exception {
        js.dispatchEventToNative(PICK, "{\"isFromCamera\":true}");
        // For a camera pick the permission is requested first, with code 2001, and no camera is
        // started yet.
        assertEquals(2001, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        // Result 0 is PERMISSION_GRANTED, which lets the camera open next.
        a.onRequestPermissionsResult(2001, new String[]{ CAMERA }, new int[]{ 0 });
        // A 40x20 image tagged 8 is expected as 20x40 after rotation.
        shoot(jpeg(src, 40, 20, 8));
        String path = data(PICK).getString("path");
        assertEquals(MediaFileUtils.getCachePath(MediaFileUtils.getFileMd5(path)), path);
        assertEquals("20x40", size(path));
        // Only the MD5-named result stays; the camera's temp file does not remain beside it.
        assertEquals(1, MediaFileUtils.getCacheDir().list().length);
    }

    @Test
    public void cameraPermissionDenied() throws Exception {
        js.dispatchEventToNative(PICK, "{\"isFromCamera\":true}");
        // Result -1 is PERMISSION_DENIED; the pick fails and no camera is started.
        a.onRequestPermissionsResult(2001, new String[]{ CAMERA }, new int[]{ -1 });
        assertEquals("PERMISSION_DENIED", code(PICK));
        assertNull(next());
    }

    @Test
    public void pickAndCropIconFromGallery() throws Exception {
        js.dispatchEventToNative(CROP, "{\"width\":120}");
        // The crop screen must be declared in the manifest, as on a device.
        shadowOf(a.getApplication()).checkActivities(true);
        reply(next(), RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(src, 40, 30, 1))));
        assertEquals("120x120", crop());
    }

    @Test
    public void pickAndCropIconFromCamera() throws Exception {
        // Granted beforehand, so the camera opens without a permission request.
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        js.dispatchEventToNative(CROP, "{\"isFromCamera\":true}");
        shoot(jpeg(src, 40, 30, 1));
        assertEquals("250x250", crop());
    }

    @Test
    public void compressFileSamplesDownUntilTheImageFitsTheBox() throws Exception {
        // The 400x300 image comes out at 100x75, a quarter on each side, which fits the 100 by 100
        // box with its aspect kept.
        assertEquals("100x75", size(ImageCache.compressFile(jpeg(src, 400, 300, 1).getPath(), 100, 100, 100, false)));
    }

    @Test
    public void putEntryUpdatesTheRowOfItsKeyOrInsertsOne() {
        CacheDbHelper h = new CacheDbHelper(a, "t", null, 1);
        ContentValues v = new ContentValues();
        // Column v1 is the key: saving "k" again updates v2 to "b", while "j" inserts a second
        // row, so the table "infos" holds two rows.
        v.put("v1", "k");
        v.put("v2", "a");
        h.putEntry(v);
        v.put("v2", "b");
        h.putEntry(v);
        v.put("v1", "j");
        h.putEntry(v);
        assertEquals("b", h.getEntry("k").getAsString("v2"));
        assertEquals(2, DatabaseUtils.queryNumEntries(h.getReadableDatabase(), "infos"));
        h.close();
    }
}
