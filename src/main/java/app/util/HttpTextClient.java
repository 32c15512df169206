package app.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL as text.
 */
public class HttpTextClient {
    private static final int TIMEOUT = 10000;

    /**
     * Returns the body of a 200 answer as UTF-8 text, or "" on any other answer or failure. The
     * tag only names the request in the log.
     */
    public static String fetch(String tag, String url, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w("HttpTextClient", tag + ": " + e);
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
