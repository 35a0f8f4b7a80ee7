// Stand-in for ksoap2's ServiceConnection: setRequestProperty plus what HttpTransportSE.call needs.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike ksoap2's interface, this stub has no connect or getErrorStream.
 */
public interface ServiceConnection {
    void setRequestProperty(String key, String value) throws IOException;

    OutputStream openOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    InputStream openInputStream() throws IOException;

    void disconnect() throws IOException;
}
