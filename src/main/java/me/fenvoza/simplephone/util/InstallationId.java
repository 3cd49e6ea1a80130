/*
 * Creates a random installation ID on first use, stores it in the app's files directory and then
 * serves it from a static cache, so the file is read at most once per process.
 */
package me.fenvoza.simplephone.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * <p>Gets and caches a unique installation ID, stored in the app's files directory.
 * One can reset the ID by clearing the app data.</p>
 *
 * <p>Example ID: a80ea1fdff6144bab2c4ca2808b93c26</p>
 */
public class InstallationId {
    private static String cachedId = null;

    /**
     * synchronized stops two first callers from both writing a new file; any file error is
     * rethrown unchecked.
     */
    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");

            try {
                if (!installation.exists()) {
                    // A UUID string has 36 characters; removing its four hyphens leaves 32 hex
                    // digits.
                    writeInstallationFile(installation, UUID.randomUUID().toString().replace("-", ""));
                }
                cachedId = readInstallationFile(installation);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset, the same one writeInstallationFile encodes
        // with.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation, String id) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(id.getBytes());
        out.close();
    }
}
