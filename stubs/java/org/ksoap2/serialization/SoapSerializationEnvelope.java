// Stand-in for ksoap2's SoapSerializationEnvelope: writes/reads a plain SOAP 1.1 envelope for this app's calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * implicitTypes is never read: write() emits no xsi:type attributes whatever its value,
     * whereas ksoap2 adds them when it is false.
     */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object o) {
        bodyOut = o;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject o = (SoapObject) bodyIn;
        if (o.properties.isEmpty()) return null;
        if (o.properties.size() == 1) return o.properties.get(0).value;
        Vector<Object> v = new Vector<Object>();
        for (PropertyInfo p : o.properties) v.add(p.value);
        return v;
    }

    @Override
    public byte[] write() throws IOException {
        SoapObject o = (SoapObject) bodyOut;
        StringBuilder b = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header/><v:Body><n0:");
        b.append(o.name).append(" id=\"o0\" xmlns:n0=\"").append(esc(o.namespace)).append("\">");
        for (PropertyInfo p : o.properties) {
            if (p.value == null) b.append('<').append(p.name).append(" i:nil=\"true\"/>");
            else b.append('<').append(p.name).append('>').append(esc(String.valueOf(p.value))).append("</").append(p.name).append('>');
        }
        b.append("</n0:").append(o.name).append("></v:Body></v:Envelope>");
        return b.toString().getBytes("UTF-8");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
    }

    @Override
    public void read(InputStream in) throws IOException, XmlPullParserException {
        bodyIn = null;
        XmlPullParserFactory f = XmlPullParserFactory.newInstance();
        f.setNamespaceAware(true);
        XmlPullParser p = f.newPullParser();
        p.setInput(in, null);
        int t;
        while ((t = p.next()) != XmlPullParser.END_DOCUMENT && !(t == XmlPullParser.START_TAG && "Body".equals(p.getName()))) ;
        if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("no SOAP Body");
        while ((t = p.next()) != XmlPullParser.START_TAG && t != XmlPullParser.END_TAG && t != XmlPullParser.END_DOCUMENT) ;
        if (t != XmlPullParser.START_TAG) return;
        boolean fault = "Fault".equals(p.getName());
        Object e = readElement(p);
        SoapObject o = e instanceof SoapObject ? (SoapObject) e : new SoapObject(p.getNamespace(), p.getName());
        if (!fault) {
            bodyIn = o;
            return;
        }
        String code = null, str = null, det = null;
        for (PropertyInfo c : o.properties) {
            String v = c.value == null ? null : c.value.toString();
            if ("faultcode".equals(c.name)) code = v;
            else if ("faultstring".equals(c.name)) str = v;
            else if ("detail".equals(c.name)) det = v;
        }
        bodyIn = new SoapFault(code, str, det);
    }

    private static Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
        SoapObject o = null;
        StringBuilder text = new StringBuilder();
        String ns = p.getNamespace(), name = p.getName();
        int t;
        while ((t = p.next()) != XmlPullParser.END_TAG) {
            if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end");
            if (t == XmlPullParser.TEXT) text.append(p.getText());
            else if (t == XmlPullParser.START_TAG) {
                if (o == null) o = new SoapObject(ns, name);
                PropertyInfo c = new PropertyInfo();
                c.name = p.getName();
                c.value = readElement(p);
                o.addProperty(c);
            }
        }
        // A text-only element comes back as a plain String here, where ksoap2 gives a
        // SoapPrimitive; code that only calls toString sees the same text.
        return o != null ? o : text.toString();
    }
}
