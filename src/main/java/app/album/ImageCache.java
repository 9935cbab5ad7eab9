/*
 * Turns images from file paths or content URIs into JPEG files in the cache directory from
 * MediaFileUtils, returning the new path. Along the way it downsamples, rotates by the EXIF
 * orientation, and lowers JPEG quality in steps of 10 to bring the encoding near 6 MB. Most
 * writers save under a random UUID name and then return what MediaFileUtils.renameFileToMd5 gives
 * for that path. cacheContentUri keys results by the MD5 of the source bytes and checks an SQLite
 * table through a lazily created CacheDbHelper, which it shares with getCacheEntry and
 * saveCacheEntry. Most failures are printed and reported as null.
 */
package app.album;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.ddl.pokerx.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class ImageCache {
    /**
     * Created on first use by getCacheEntry or saveCacheEntry, with database name album_cache and
     * version 1, and kept for the process.
     */
    private static CacheDbHelper dbHelper;

    /**
     * Accepts nulls and already recycled bitmaps, so callers can pass every bitmap they hold
     * without checking each one.
     */
    public static void recycleAll(Bitmap... bitmaps) {
        if (bitmaps != null) {
            for (Bitmap bmp : bitmaps) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }

            }
        }
    }

    /**
     * Writes the bitmap at quality 100 under a random name, then returns what renameFileToMd5
     * gives for that path. Returns null when the bitmap is null or recycled, or when compress or
     * the write fails.
     */
    public static String saveJpeg(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            boolean bSave = false;
            String name = UUID.randomUUID().toString();
            File file = new File(MediaFileUtils.getCacheDir(), name);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    fos.flush();
                    bSave = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bSave) {
                return MediaFileUtils.renameFileToMd5(file.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Encodes at quality 100, 90, 80 and so on until the size in whole kilobytes is at most 6144
     * or quality 10 has been tried. The buffer is written only when w is positive and larger than
     * the encoded size. cacheContentUri passes the source stream's available() count as w, so the
     * compressed copy is kept only when it undercuts that count. Otherwise, or if the write fails,
     * the method falls back to saveJpeg at full quality.
     */
    public static String saveCompressed(Bitmap bitmap, int w) {
        // 压缩图片到6MB以内
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        do {
            // Dropping the previous attempt makes the loop test the size of the latest encoding
            // alone.
            if (baos.size() > 0) baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        } while (baos.size() / 1024 > 6 * 1024 && quality > 0);
        String ret = null;
        if (w > 0 && w > baos.size()) {
            boolean bSave = false;
            String name = UUID.randomUUID().toString();
            File file = new File(MediaFileUtils.getCacheDir(), name);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                baos.writeTo(fos);
                fos.flush();
                bSave = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bSave) {
                ret = MediaFileUtils.renameFileToMd5(file.getAbsolutePath());
            }
        }
        try {
            baos.close();
        } catch (Exception e) {
        }
        if (ret == null) {
            // 保存原图
            ret = saveJpeg(bitmap);
        }
        return ret;
    }

    /**
     * Reads only the bounds first, then picks a power-of-two inSampleSize so the decoded image
     * fits w by h. That target is first capped to 4096 by scaling both sides by one rate. Example:
     * a target of 8000 by 6000 becomes 4096 by 3072, and a 6000 by 4000 source then needs
     * sampleSize 2, giving 3000 by 2000. If w or h is not positive, the image decodes at full
     * size. Returns null when the bounds read gives no size, decoding fails, the write fails, or
     * the new JPEG is not smaller than the source file.
     */
    public static String compressFile(String path, int w, int h, int quality, boolean checkRotation) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decodeSampled(path, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        String result = null;
        if (width > 0 && height > 0) {
            opts.inJustDecodeBounds = false;
            int sampleSize = 1;
            if (w > 0 && h > 0) {
                // 限制图像分辨率在4k以内
                int maxLen = 4096;
                if (w > maxLen || h > maxLen) {
                    double rate = Math.min(maxLen * 1.0 / w, maxLen * 1.0 / h);
                    h = (int) (h * rate);
                    w = (int) (w * rate);
                }
                while (width / sampleSize > w || height / sampleSize > h) {
                    sampleSize *= 2;
                }
            }
            opts.inSampleSize = sampleSize;
            Bitmap bitmap = decodeSampled(path, opts);
            if (bitmap == null) {
                return null;
            }
            if (checkRotation) {
                // The rotation comes from the file's EXIF tag; rotateBitmap recycles the unrotated
                // bitmap when it makes a new one.
                int rotation = getRotationFromPath(path);
                if (rotation != 0) {
                    bitmap = rotateBitmap(bitmap, rotation);
                }
            }
            // 压缩图片到6MB以内
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // quality drops before each encoding, so the first attempt uses the caller's value
            // minus 10; a caller passing 100 starts at 90.
            do {
                if (baos.size() > 0) baos.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            } while (baos.size() / 1024 > 6 * 1024 && quality > 0);
            boolean bSave = false;
            String name = UUID.randomUUID().toString();
            File file = new File(MediaFileUtils.getCacheDir(), name);
            File bmpFile = new File(path);
            if (bmpFile.length() > baos.size()) {
                // 压缩后的文件更小才保存
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    baos.writeTo(fos);
                    fos.flush();
                    bSave = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                baos.close();
            } catch (Exception e) {
            }
            if (bSave) {
                result = MediaFileUtils.renameFileToMd5(file.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Delegates with no file name, so the output gets a timestamp name and is then renamed to the
     * file's MD5.
     */
    public static String scaleImage(String bmpPath, int viewWidth, int viewHeight) {
        return scaleImageToFile(bmpPath, viewWidth, viewHeight, null);
    }

    /**
     * Decodes the full image once to learn its size. It then doubles the sample size until the
     * image fits the view, halves it once, and decodes again. The matrix then scales the result to
     * viewWidth by viewHeight, stretching when the aspect ratios differ. Example: 4000 by 3000
     * into 1000 by 750 stops at 4 and falls back to 2. It decodes 2000 by 1500 and scales by 0.5.
     * A given fileName is kept as is.
     */
    public static String scaleImageToFile(String bmpPath, int viewWidth, int viewHeight, String fileName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);
        if (bitmap == null) {
            return null;
        }
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        opts.inJustDecodeBounds = false;
        int sampleSize = 1;
        while (bmpW / sampleSize > viewWidth || bmpH / sampleSize > viewHeight) {
            sampleSize *= 2;
        }
        if (sampleSize > 1) {
            sampleSize /= 2;
        }
        opts.inSampleSize = sampleSize;
        try {
            bitmap = BitmapFactory.decodeFile(bmpPath, opts);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        bmpW = bitmap.getWidth();
        bmpH = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleX = viewWidth * 1.0f / bmpW;
        float scaleY = viewHeight * 1.0f / bmpH;
        matrix.postScale(scaleX, scaleY);

        // 创建文件
        boolean autoId = TextUtils.isEmpty(fileName);
        String folderPath = MediaFileUtils.getCacheDir().getAbsolutePath();
        if (autoId) {
            // The millisecond timestamp is only a temporary name, replaced by the MD5 when that
            // rename succeeds.
            fileName = "" + System.currentTimeMillis();
        }
        File outputFile = new File(folderPath, fileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpW, bmpH, matrix, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            FileOutputStream fos = new FileOutputStream(outputFile);
            bos.writeTo(fos);
            fos.flush();
            fos.close();
            bos.flush();
            bos.close();
            String path = outputFile.getAbsolutePath();
            if (autoId) {
                //用md5对文件重命名
                String fileMd5 = MediaFileUtils.getFileMd5(path);
                if (fileMd5 != null && fileMd5.length() > 0) {
                    File file = new File(folderPath, fileMd5);
                    // If the rename fails, the timestamp-named path is returned instead.
                    if (outputFile.renameTo(file)) {
                        path = file.getAbsolutePath();
                    }
                }
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        recycleAll(bitmap);
        return null;
    }

    /**
     * A thrown exception becomes a null result. With inJustDecodeBounds set, decoding fills
     * opts.outWidth and opts.outHeight, which callers read for sizing.
     */
    public static Bitmap decodeSampled(String fname, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(fname, opts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * cacheContentUri passes the MD5 of the source bytes as key; the result is null when no row
     * has that v1.
     */
    public static ContentValues getCacheEntry(String key) {
        if (dbHelper == null) {
            dbHelper = new CacheDbHelper(AppActivity.getActivity(), "album_cache", null, 1);
        }
        return dbHelper.getEntry(key);
    }

    /**
     * Uses the same halved power-of-two sampling and stretch-to-view scaling as scaleImageToFile.
     * It reads the bounds without decoding pixels, writes under a UUID name, and recycles the
     * scaled bitmap. It returns the renamed path or null.
     */
    public static String cacheScaledImage(String inputPath, int viewWidth, int viewHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decodeSampled(inputPath, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        if (width > 0 && height > 0) {
            opts.inJustDecodeBounds = false;
            int sampleSize = 1;
            while (width / sampleSize > viewWidth || height / sampleSize > viewHeight) {
                sampleSize *= 2;
            }
            if (sampleSize > 1) {
                sampleSize /= 2;
            }
            opts.inSampleSize = sampleSize;
            Bitmap bitmap = decodeSampled(inputPath, opts);
            if (bitmap == null) {
                return null;
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleX = viewWidth * 1.0f / width;
            float scaleY = viewHeight * 1.0f / height;
            matrix.postScale(scaleX, scaleY);
            String name = UUID.randomUUID().toString();
            File outputFile = new File(MediaFileUtils.getCacheDir(), name);
            boolean bSave = false;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.writeTo(fos);
                    fos.flush();
                    bSave = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            recycleAll(bitmap);
            if (bSave) {
                return MediaFileUtils.renameFileToMd5(outputFile.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Opens the URI up to three times, once each to hash, to decode and to read EXIF, since each
     * stream is consumed. When the stored file is missing or its length differs, the image is
     * re-encoded by saveCompressed. The row is then updated in memory: isChange true, v1 the MD5,
     * v2 the new file name, v3 its length. Any other stored columns are kept. Returns null only
     * when no stored row exists and decoding or saving fails. This method itself writes nothing to
     * the database.
     */
    public static ContentValues cacheContentUri(Context context, Uri uri, boolean checkRotation) {
        String md5 = null;
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            md5 = MediaFileUtils.computeMd5(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ContentValues values = null;
        if (md5 != null) {
            values = getCacheEntry(md5);
        }
        boolean cached = false;
        // cached is true when the cached file still exists with the recorded length. The stored
        // row is then returned without isChange.
        if (values != null) {
            File file = new File(MediaFileUtils.getCacheDir(), values.getAsString("v2"));
            if (file.exists() && values.getAsLong("v3") == file.length()) {
                cached = true;
            }
        }
        if (!cached) {
            Bitmap bitmap = null;
            int len = -1;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                // The available() count becomes the size that saveCompressed's compressed copy
                // must undercut; it stays -1 if opening fails.
                len = is.available();
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                if (checkRotation) {
                    int rotation = 0;
                    try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                        rotation = getRotationFromStream(is);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (rotation != 0) {
                        bitmap = rotateBitmap(bitmap, rotation);
                    }
                }
                String path = saveCompressed(bitmap, len);
                if (path != null) {
                    File out = new File(path);
                    if (values == null) {
                        values = new ContentValues();
                    }
                    values.put("isChange", true);
                    values.put("v1", md5);
                    values.put("v2", out.getName());
                    values.put("v3", out.length());
                }
            }
        }
        return values;
    }

    /**
     * Maps the EXIF orientation to degrees for the three pure rotations only. Mirrored
     * orientations, a missing tag or an unreadable file all give 0.
     */
    public static int getRotationFromPath(String fname) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(fname);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * The mapping is the same as getRotationFromPath, read from a stream. Reading consumes the
     * stream, which is why cacheContentUri opens the URI again for it.
     */
    public static int getRotationFromStream(InputStream is) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(is);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Returns a new rotated bitmap and recycles bmp, so callers must switch to the returned
     * reference. When memory runs out, bmp itself is returned unrotated. Example: 4000 by 3000
     * rotated by 90 becomes 3000 by 4000.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = null;
        try {
            rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (rotated == null) {
            rotated = bmp;
        }
        if (bmp != rotated) {
            recycleAll(bmp);
        }
        return rotated;
    }

    /**
     * Inserts the row, or updates every row with the same v1, creating the shared helper on first
     * use.
     */
    public static void saveCacheEntry(ContentValues values) {
        if (dbHelper == null) {
            dbHelper = new CacheDbHelper(AppActivity.getActivity(), "album_cache", null, 1);
        }
        dbHelper.putEntry(values);
    }
}
