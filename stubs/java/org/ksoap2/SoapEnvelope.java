// Stand-in for ksoap2's SoapEnvelope, written for this project from the app's calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public abstract byte[] write() throws IOException;

    public abstract void read(InputStream in) throws IOException, XmlPullParserException;
}
