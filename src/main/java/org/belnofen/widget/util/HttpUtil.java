/*
 * download2File writes the response body straight into the file and reports success only for a 2xx
 * status with a non-empty result.
 */
package org.belnofen.widget.util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HttpUtil {
    /** GETs url into file; false when the server does not answer 2xx or the transfer fails. */
    public static boolean download2File(File file, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 s, and each read may wait up to 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING overwrites any earlier download of the same file.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file.length() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                // The connection is closed on every path, including failures.
                connection.disconnect();
            }
        }
    }
}
