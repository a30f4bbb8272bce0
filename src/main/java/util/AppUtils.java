package util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import common.ConnectivityChecker;
import reporting.ErrorReporter;

/**
 * Application-wide helpers: the application context, the connection check and the deployment of
 * bundled assets.
 */
public class AppUtils {
    /** Application context, set at start-up by startup.AppInitializer. */
    public static Context appContext;

    public static boolean isOnline(Context context) {
        return ConnectivityChecker.isOnline(context);
    }

    /** Deletes the directory with all its content and creates it again, empty. */
    public static void resetDirectory(File dir) {
        deleteRecursively(dir);
        // mkdirs also creates any missing parent directories.
        dir.mkdirs();
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or an unreadable directory; then only the file
        // itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because a directory that still has content cannot be deleted.
        file.delete();
    }

    /**
     * Copies the asset file or folder at assetPath, with all its content, to the same path under
     * the app's external files directory (external true) or its internal files directory, and
     * overwrites what is there.
     */
    public static void copyAssets(String assetPath, boolean external) {
        File root = external ? appContext.getExternalFilesDir(null) : appContext.getFilesDir();
        try {
            copyAsset(appContext.getAssets(), assetPath, new File(root, assetPath));
        } catch (IOException e) {
            // The error is reported, not rethrown; files copied before it stay in place.
            ErrorReporter.getInstance().report(e);
        }
    }

    private static void copyAsset(AssetManager assets, String assetPath, File target) throws IOException {
        String[] children = assets.list(assetPath);
        // An asset file lists no children, so only folders with content recurse; anything else is
        // opened and copied as a file.
        if (children != null && children.length > 0) {
            target.mkdirs();
            for (String child : children) {
                copyAsset(assets, assetPath + "/" + child, new File(target, child));
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            // The parent is created here so a file whose folder does not exist yet can still be
            // written.
            parent.mkdirs();
        }
        try (InputStream in = assets.open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // read gives -1 at the end; only the bytes read are written, since the last chunk is
            // usually shorter than 8192.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
