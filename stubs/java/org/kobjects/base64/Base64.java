// Stand-in for kobjects' Base64: only the encode call this app makes.
package org.kobjects.base64;

public class Base64 {
    public static void encode(byte[] data, int start, int len, StringBuffer out) {
        out.append(android.util.Base64.encodeToString(data, start, len, android.util.Base64.NO_WRAP));
    }
}
