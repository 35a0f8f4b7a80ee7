// Stand-in for ksoap2's HttpTransportSE, written for this project from the app's calls. A SOAP Fault is kept in the envelope; getResponse() throws it.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    /**
     * debug is ignored and no request or response dump is kept, unlike ksoap2, which fills
     * requestDump and responseDump when it is true.
     */
    public boolean debug;
    protected String url;
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(url, timeout);
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        byte[] req = envelope.write();
        ServiceConnection c = getServiceConnection();
        c.setRequestProperty("SOAPAction", soapAction);
        c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        c.setRequestProperty("Connection", "close");
        try {
            OutputStream os = c.openOutputStream();
            os.write(req);
            os.close();
            int status = c.getResponseCode();
            InputStream in = c.openInputStream();
            try {
                envelope.read(in != null ? in : new ByteArrayInputStream(new byte[0]));
            } catch (XmlPullParserException e) {
                if (status < 300) throw e;
            }
            if (status >= 300 && !(envelope.bodyIn instanceof SoapFault)) {
                envelope.bodyIn = null;
                throw new HttpResponseException(status);
            }
        } finally {
            c.disconnect();
        }
    }
}
