package app.album;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.ddl.pokerx.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for the picture cache: a folder "album" in the app's internal cache dir, where
 * picked, shot, cropped and scaled pictures are kept, most of them named by their content MD5.
 */
public class MediaFileUtils {
    private static final String CACHE_FOLDER = "album";

    /**
     * The cache folder for pictures, created if missing. Returns null without an activity or when
     * the folder cannot be created.
     */
    public static File getCacheDir() {
        AppActivity activity = AppActivity.getActivity();
        if (activity == null) {
            return null;
        }
        File dir = new File(activity.getCacheDir(), CACHE_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * The absolute path of name in the cache folder, or null without a cache folder.
     */
    public static String getCachePath(String name) {
        File dir = getCacheDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * A new empty file with a unique name in the cache folder, or null when none can be created.
     */
    public static File createTempFile(String suffix) {
        File dir = getCacheDir();
        if (dir == null) {
            return null;
        }
        try {
            return File.createTempFile("IMG_", suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A file path for uri. A file URI gives its own path; the content of any other URI is copied to
     * a new file in the cache folder, whose path is returned. Returns null when that fails.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        File file = createTempFile(null);
        if (file == null) {
            return null;
        }
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(file)) {
            copyStream(is, os);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteFile(file.getAbsolutePath());
        return null;
    }

    /**
     * Returns true when the file existed and was deleted.
     */
    public static boolean deleteFile(String path) {
        if (path == null || path.length() <= 0) {
            return false;
        }
        try {
            return new File(path).delete();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The MD5 of everything left in the stream, as 32 lowercase hex digits. The stream is read to its
     * end and not closed.
     */
    public static String computeMd5(InputStream is) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The MD5 of the file's content, or null when it cannot be read.
     */
    public static String getFileMd5(String path) {
        try (InputStream is = new FileInputStream(path)) {
            return computeMd5(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Renames the file to the MD5 of its content in the same folder, replacing a file of that name
     * (which has the same content), and returns the new path. On failure the file is deleted and
     * null is returned.
     */
    public static String renameFileToMd5(String path) {
        String md5 = getFileMd5(path);
        if (md5 != null) {
            File file = new File(path);
            File target = new File(file.getParentFile(), md5);
            if (target.getAbsolutePath().equals(file.getAbsolutePath()) || file.renameTo(target)) {
                return target.getAbsolutePath();
            }
        }
        deleteFile(path);
        return null;
    }

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
