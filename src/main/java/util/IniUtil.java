/*
 * Holds an API level check, which ReceiverCompat uses to choose its registration call, and an
 * update of one key in a java.util.Properties file.
 */
package util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class IniUtil {
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Sets one key of a properties file, keeping the others; the file is created when absent.
     */
    public static void writeProperty(String path, String key, String value) {
        Properties properties = new Properties();
        // With no file the set starts empty and the FileOutputStream below creates the file; a
        // failed read is only printed.
        if (new File(path).exists()) {
            try (InputStream in = new FileInputStream(path)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(path)) {
            // Writes back every loaded key plus the new one, with no header text of its own.
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
