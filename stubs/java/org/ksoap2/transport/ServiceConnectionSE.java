// Stand-in for ksoap2's ServiceConnectionSE, written for this project from the app's calls: a POST over HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceConnectionSE implements ServiceConnection {
    private final HttpURLConnection c;

    public ServiceConnectionSE(String url) throws IOException {
        this(url, 20000);
    }

    public ServiceConnectionSE(String url, int timeout) throws IOException {
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setUseCaches(false);
        c.setDoOutput(true);
        c.setDoInput(true);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestMethod("POST");
    }

    public void setRequestProperty(String key, String value) {
        c.setRequestProperty(key, value);
    }

    public OutputStream openOutputStream() throws IOException {
        return c.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return c.getResponseCode();
    }

    public InputStream openInputStream() throws IOException {
        // For status 400 and above this stub returns the error stream, whereas ksoap2 calls
        // getInputStream, which HttpURLConnection then makes throw.
        return c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    }

    public void disconnect() {
        c.disconnect();
    }
}
