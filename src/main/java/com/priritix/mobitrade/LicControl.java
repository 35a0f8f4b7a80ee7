/*
 * Checks and renews a per-device license against a SOAP service and applies the returned policy to
 * local storage. CheckLicense gathers device identifiers from MainActivity statics, calls callWS,
 * parses the JSON reply and, for each field present, writes preferences and system parameters.
 * prolLic stamps today's date, a day allowance and a daily record count. checkLicense later
 * consumes that allowance, one record per call within a day and one day per date change, while
 * getStatus and getLicenseDay measure time since the last full exchange. HttpTransportBasicAuthSE
 * adds an HTTP Basic Authorization header to each connection that callWS opens.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;

public class LicControl {

    /**
     * Later blocks override earlier ones because they write the same stores. A matching key grants
     * 45 days and 150 records, but a clearapp of "1" or a state of "1" further down resets both to
     * zero in the same run. Any exception is caught at the end, including a reply that is not JSON
     * or a non-numeric stopex, stopsend or mode. The fields after the failing one, and the
     * broadcast, are then skipped.
     */
    public void CheckLicense(Context mContext) {
        // Each expected key is the md5 of the identifier followed by the hex md5 of its uppercased
        // form; androidId uses the lowercase form for both parts. These lines run before the try,
        // so a null MACWIFI, IMEI or androidId throws out of the method.
        String MacAndroidHash = md5(MainActivity.MACWIFI + md5(MainActivity.MACWIFI.toUpperCase()).toLowerCase());
        String ImeiAndroidHash = md5(MainActivity.IMEI + md5(MainActivity.IMEI.toUpperCase()).toLowerCase());
        String AndroidIDAndroidHash = md5(MainActivity.androidId.toLowerCase() + md5(MainActivity.androidId.toLowerCase()).toLowerCase());

        String user=new MTUtils().getSystemParameterStr(mContext, "username");

        try {
            int version= new SystemUtils().getPackageVersionCode(mContext);

            // When the call fails, callWS returns the exception text, so the JSON constructor
            // below throws and control goes to the catch.
            String resp = callWS(mContext, MainActivity.MACWIFI, MainActivity.IMEI, MainActivity.SSID, user,version,MainActivity.position, MainActivity.GCMToken, MainActivity.androidId);

            JSONObject obj = new JSONObject(resp);
            JSONObject json;
            if (!obj.isNull("lic")) {
                json = obj.getJSONObject("lic");
                // The time is taken once, so every renewal in this reply records the same
                // lastupdatelic value.
                long nowlong = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();

                if (!json.isNull("androidid")) {
                    String serveraid = json.getString("androidid");

                    String Settings_androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);//android id
                    // The stored id is replaced only when the server's androidid equals the
                    // current system ANDROID_ID. The hash is recomputed here so that the key3
                    // comparison below uses the new id.
                    if (!MainActivity.androidId.equals(Settings_androidId) && serveraid.equals(Settings_androidId)) {
                        MainActivity.androidId = Settings_androidId;
                        (new MTUtils()).setSystemParameter(mContext, "androidid", MainActivity.androidId);
                        AndroidIDAndroidHash = md5(MainActivity.androidId.toLowerCase() + md5(MainActivity.androidId.toLowerCase()).toLowerCase());
                    }
                }
                if (!json.isNull("key1")) {
                    String license = json.getString("key1");
                    // The three keys are checked independently. Any one match renews the license,
                    // and further matches only repeat the same writes.
                    if (license.equals(MacAndroidHash)) {
                        (new MTUtils()).setSystemParameter(mContext, "lastupdatelic", nowlong);
                        prolLic(mContext, 45, 150);
                    }
                }
                if (!json.isNull("key2")) {
                    String license = json.getString("key2");
                    if (license.equals(ImeiAndroidHash)) {
                        (new MTUtils()).setSystemParameter(mContext, "lastupdatelic", nowlong);
                        prolLic(mContext, 45, 150);
                    }
                }
                if (!json.isNull("key3")) {
                    String license = json.getString("key3");
                    if (license.equals(AndroidIDAndroidHash)) {
                        (new MTUtils()).setSystemParameter(mContext, "lastupdatelic", nowlong);
                        prolLic(mContext, 45, 150);
                    }
                }
                if (!json.isNull("clearapp")) {
                    String license = json.getString("clearapp");
                    // Zeroes dbver and the license allowance. Because this follows the key checks,
                    // it overrides a renewal from the same reply.
                    if (license.equals("1")) {
                        (new MyPreferences()).setInt(mContext, "dbver", 0);
                        prolLic(mContext, 0, 0);
                    }
                }
                if (!json.isNull("needpos")) {
                    String license = json.getString("needpos");
                    if (license.equals("1")) {
                        (new MTUtils()).setSystemParameter(mContext, "needposition", true);
                    } else {
                        (new MTUtils()).setSystemParameter(mContext, "needposition", false);
                    }
                }
                if (!json.isNull("stopex")) {
                    String license = json.getString("stopex");
                    (new MyPreferences()).setInt(mContext, "licstopex", Integer.parseInt(license));
                }
                if (!json.isNull("stopsend")) {
                    String license = json.getString("stopsend");
                    (new MyPreferences()).setInt(mContext, "licstopsend", Integer.parseInt(license));
                }
                if (!json.isNull("mode")) {
                    String msg = json.getString("mode");
                    MainActivity.fmode=Integer.parseInt(msg);
                    (new MTUtils()).setSystemParameter(mContext, "usermode", MainActivity.fmode);
                }

                if (!json.isNull("uuid")) {
                    String msg = json.getString("uuid").trim();
                    // Only a 36-character value, the length of a hyphenated UUID string, replaces
                    // devID; any other value leaves the stored one unchanged.
                    if (msg.length()==36) {
                        MainActivity.devID = msg;
                        (new MTUtils()).setSystemParameter(mContext, "devid", MainActivity.devID);
                    }
                }

                if (!json.isNull("license")) {
                    String msg = json.getString("license").trim();
                    (new MyPreferences()).setString(mContext, "license", msg);
                }

                if (!json.isNull("organization")) {
                    String msg = json.getString("organization").trim();
                    (new MyPreferences()).setString(mContext, "licorganization", msg);
                }

                if (!json.isNull("version")) {
                    int msg = json.getInt("version");
                    (new MTUtils()).setSystemParameter(mContext, "actualversion", msg);
                }

                if (!json.isNull("state")) {
                    String state = json.getString("state");
                    // State "1" ends with zero days and records, overriding any key match. State
                    // "10" blanks the stored connection settings, which the settings block below
                    // can refill from the same reply when manual settings are off.
                    if (state.equals("1")) {
                        prolLic(mContext, 0, 0);
                    } else if (state.equals("10")) {
                        (new MyPreferences()).setString(mContext, "inetserver0", "");
                        (new MyPreferences()).setString(mContext, "inetport", "");
                        (new MyPreferences()).setString(mContext, "inetdata", "");
                        (new MyPreferences()).setString(mContext, "inetserver1", "");
                        (new MyPreferences()).setString(mContext, "inetserver2", "");
                        (new MyPreferences()).setString(mContext, "inetserver3", "");
                        (new MyPreferences()).setString(mContext, "inetserver4", "");
                        (new MyPreferences()).setString(mContext, "inetuser", "");
                        (new MyPreferences()).setString(mContext, "inetpasswd", "");
                    }
                }

                // notify new data
                mContext.sendBroadcast(new Intent("com.priritix.mobitrade.LICENSE_UPDATED"));
            }
            // settings
            if (!(new MyPreferences()).getBoolean(mContext, "inetsettingsmanual", false)) {
                // Server settings are applied only when the user has not chosen manual connection
                // settings. Each field is trimmed and written to both stores.
                if (!obj.isNull("settings")) {
                    json = obj.getJSONObject("settings");
                    String msg;
                    if (!json.isNull("url")) {
                        msg = json.getString("url");
                        msg = msg.trim();
                        (new MTUtils()).setSystemParameter(mContext, "ineturl", msg);
                        (new MyPreferences()).setString(mContext, "inetserver0", msg);
                    }
                    if (!json.isNull("port")) {
                        msg = json.getString("port");
                        msg = msg.trim();
                        (new MyPreferences()).setString(mContext, "inetport", msg);
                        (new MTUtils()).setSystemParameter(mContext, "inetport", msg);
                    }
                    if (!json.isNull("data")) {
                        msg = json.getString("data");
                        msg = msg.trim();
                        (new MyPreferences()).setString(mContext, "inetdata", msg);
                        (new MTUtils()).setSystemParameter(mContext, "inetdata", msg);
                    }
                    if (!json.isNull("uname")) {
                        msg = json.getString("uname");
                        msg = msg.trim();
                        (new MyPreferences()).setString(mContext, "inetuser", msg);
                        (new MTUtils()).setSystemParameter(mContext, "inetname", msg);
                    }
                    if (!json.isNull("getdatawp")) {
                        msg = json.getString("getdatawp");
                        // Only the exact text "boolean,true" enables getdatawp; any other value,
                        // including "true", stores false.
                        if (msg.equals("boolean,true")) {
                            (new MTUtils()).setSystemParameter(mContext, "getdatawp", true);
                        } else {
                            (new MTUtils()).setSystemParameter(mContext, "getdatawp", false);
                        }
                    }
                    if (!json.isNull("upasswd")) {
                        msg = json.getString("upasswd");
                        msg = msg.trim();
                        (new MyPreferences()).setString(mContext, "inetpasswd", msg);
                        (new MTUtils()).setSystemParameter(mContext, "inetpwd", msg);
                    }
                    if (!json.isNull("passwd")) {
                        msg = json.getString("passwd");
                        LogUtil.log("resp lic10");
                        (new MyPreferences()).setString(mContext, "adminpwd", msg.toLowerCase());
                        // The preference copy was lowercased but not trimmed, while the system
                        // parameter receives the trimmed value with its case kept.
                        msg = msg.trim();

                        (new MTUtils()).setSystemParameter(mContext,"passwd",msg);
                    }
                }
            }

        } catch (Exception el) {
            el.printStackTrace();
        }
    }

    /**
     * Returns the MD5 of the string's bytes, in the platform default charset, as 32 lowercase hex
     * characters, or null if MD5 is unavailable.
     */
    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            int len=messageDigest.length;
            hexString.ensureCapacity(len<<1);
            for (int i = 0; i < len; i++) {
                // The high nibble comes first, then the low one, so byte 0x3A gives "3" then "a".
                // Masking keeps negative bytes from sign-extending.
                hexString.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 1 while fulllastexchange is recent enough and 0 otherwise. It also returns 0 when
     * the stored value is not exactly 12 characters after trimming.
     */
    public int getStatus(Context mContext) {
        String v = new MyPreferences().getString(mContext, "fulllastexchange");

        v = v.trim();
        if (v.length() == 12) {
            DateBuilder dateBuilder = new DateBuilder();
            Calendar fle = dateBuilder.stringToCalendar(v);
            Long now = Calendar.getInstance().getTimeInMillis();
            Long fleTime = fle.getTimeInMillis();
            Long lt = now - fleTime;
            Calendar ponovo = Calendar.getInstance();
            // The elapsed milliseconds are read as a moment after the epoch, so DAY_OF_YEAR is
            // about elapsed days plus one. With a UTC default zone, a 10-day gap gives 11 and
            // passes ld < 46, while 45 full days give 46 and fail. This holds only for gaps under
            // a year and depends on the default time zone. A stored time in the future lands late
            // in the previous year and fails.
            ponovo.setTimeInMillis(lt);
            int ld = ponovo.get(Calendar.DAY_OF_YEAR);
            if (ld < 46) return 1;
        }
        return 0;
    }

    /**
     * Computes days left in the 46-day window the same way as getStatus. A 10-day gap gives ld 11
     * and returns 35, and the result goes negative once the window has passed. It returns 0 when
     * the stored value is not 12 characters.
     */
    public int getLicenseDay(Context mContext) {
        String v = new MyPreferences().getString(mContext, "fulllastexchange");

        v = v.trim();
        if (v.length() == 12) {
            DateBuilder dateBuilder = new DateBuilder();
            Calendar fle = dateBuilder.stringToCalendar(v);
            LogUtil.log("fle",fle.getTimeInMillis()+"");
            Long now = Calendar.getInstance().getTimeInMillis();
            Long fleTime = fle.getTimeInMillis();
            Long lt = now - fleTime;
            Calendar ponovo = Calendar.getInstance();
            ponovo.setTimeInMillis(lt);
            int ld = ponovo.get(Calendar.DAY_OF_YEAR);
            LogUtil.log("fle",ld+"");
            return 46 - ld;
        }
        return 0;
    }

    /**
     * Stamps today as the license date, with i days and dat records for the day. CheckLicense
     * passes 45 and 150 to renew and 0 and 0 to revoke.
     */
    private void
    prolLic(Context mContext, int i, int dat) {
        String datatdy = (new DateBuilder()).getNowDateOnly();
        (new MTUtils()).setSystemParameter(mContext, "date_Of_License", datatdy);
        (new MTUtils()).setSystemParameter(mContext, "Day_Of_License", i);
        (new MyPreferences()).setInt(mContext, "licreccount", dat);
    }


    /**
     * Consumes the allowance set by prolLic and reports whether loading may proceed. With no
     * stamped date, it zeroes both counters and refuses.
     */
    public boolean checkLicense(Context mContext) {
        String dataLic = (new MTUtils()).getSystemParameterStr(mContext, "date_Of_License");
        LogUtil.log("lic " + dataLic + " " + (new DateBuilder()).getNowDateOnly());
        if (dataLic.equals("")) {
            (new MTUtils()).setSystemParameter(mContext, "Day_Of_License", 0);
            (new MyPreferences()).setInt(mContext, "licreccount", 0);
        } else {
            LogUtil.log("lic have");
            int dl = (new MTUtils()).getSystemParameterInt(mContext, "Day_Of_License");
            int dataCol = (new MyPreferences()).getInt(mContext, "licreccount");

            // Any change of date, forward or backward, costs one day and resets the day's quota to
            // 100. Today is then stamped, so later calls on the same day take the other branch.
            // After a renewal with 45 days, the next day gives dl 44 and true.
            if (!dataLic.equals((new DateBuilder()).getNowDateOnly())) {
                LogUtil.log("lic date modify or changed");
                // если дата изменилась
                dl--;
                boolean allowed;
                if (dl <= 0) {
                    dl = 0;
                    dataCol = 0;
                    // если не разрешено загружать
                    allowed = false;
                } else {
                    dataCol = 100;
                    // загружать
                    allowed = true;
                }
                (new MTUtils()).setSystemParameter(mContext, "Day_Of_License", dl);
                (new MyPreferences()).setInt(mContext, "licreccount", dataCol);
                (new MTUtils()).setSystemParameter(mContext, "date_Of_License", (new DateBuilder()).getNowDateOnly());
                return allowed;
            } else {
                LogUtil.log("lic date not modify");
                // если загрузилось в этот день документов > лимита
                dataCol--;
                if (dataCol <= 0) {
                    dataCol = 0;
                    dl = 0;
                    (new MTUtils()).setSystemParameter(mContext, "Day_Of_License", dl);
                }
                (new MyPreferences()).setInt(mContext, "licreccount", dataCol);
                if (dl > 0) {
                    // загружать
                    return true;
                } else {
                    // если не разрешено загружать
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Builds a SOAP 1.1 request from the device and app details and returns the service's reply as
     * text. If the call fails, it returns the exception's toString instead of throwing, so callers
     * must handle text that is not JSON. A null gcm throws before the call is made.
     */
    public String callWS(Context addLog, String mac, String imei, String network, String user, int version, String position, String gcm, String androidid) throws Exception {
        String namespace = "http://lic.vendor.example";
        String method = "getLicenceV7";

        // The endpoint and Basic credentials come from string resources. The timeout passed to the
        // transport is 900000 ms, that is 15 minutes.
        HttpTransportSE ht = new HttpTransportBasicAuthSE(addLog.getString(R.string.license_url), addLog.getString(R.string.license_username), addLog.getString(R.string.license_password));

        // With debug on, ksoap2 keeps the raw request and response text on the transport.
        ht.debug = true;
        SoapObject request = new SoapObject(namespace, method);
        SoapSerializationEnvelope envelope = null;

        PropertyInfo info = new PropertyInfo();
        info.setName("mac");
        info.setValue(mac);
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("imei");
        info.setValue(imei);
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("user");
        info.setValue(user);
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("license");
        // The license property is always sent empty.
        info.setValue("");
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("network");
        info.setValue(network);
        request.addProperty(info);

        // The version property is sent as a JSON string holding the version code, version name and
        // OS release.
        JSONObject ver=new JSONObject();
        ver.put("version",String.valueOf(version));
        ver.put("versionname",new SystemUtils().getPackageVersionName(addLog));
        ver.put("versionos", Build.VERSION.RELEASE);
        info = new PropertyInfo();
        info.setName("version");
        info.setValue(ver.toString());
        request.addProperty(info);

        // Both the caller's androidid and the current system ANDROID_ID are sent. CheckLicense
        // adopts the system id only when the reply's androidid matches it.
        String Settings_androidId = Settings.Secure.getString(addLog.getContentResolver(), Settings.Secure.ANDROID_ID);//android id
        info = new PropertyInfo();
        info.setName("androidid");
        info.setValue(androidid);
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("actualandroidid");
        info.setValue(Settings_androidId);
        request.addProperty(info);

        String pos=MainActivity.posLatitude+","+MainActivity.posLongitude;
        info = new PropertyInfo();
        info.setName("place");
        info.setValue(pos);
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("gcm");
        info.setValue(gcm.trim());
        request.addProperty(info);

        info = new PropertyInfo();
        info.setName("command");
        info.setValue("Status");
        request.addProperty(info);

        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // With implicitTypes set, ksoap2 leaves out xsi:type attributes on the properties.
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);

        try {
            ht.call(namespace + "#" + "mtlic:" + method, envelope);
            // The response's toString is the text that CheckLicense parses as JSON.
            return envelope.getResponse().toString();

        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * A transport that adds an HTTP Basic Authorization header to each connection it opens.
     */
    public static class HttpTransportBasicAuthSE extends HttpTransportSE {

        private String username;
        private String password;

        public HttpTransportBasicAuthSE(String url, String username, String password) {
            super(url, 900000);
            this.username = username;
            this.password = password;
        }

        /**
         * Overrides ksoap2's connection factory so that every call gets the header before the
         * request is sent.
         */
        public ServiceConnection getServiceConnection() throws IOException {
            ServiceConnectionSE serviceConnection = new ServiceConnectionSE(this.url);

            addBasicAuthentication(serviceConnection);

            return serviceConnection;
        }

        protected void addBasicAuthentication(
                ServiceConnection serviceConnection) throws IOException {
            // If either credential is null, no header is added. Otherwise the value is "Basic "
            // followed by the Base64 of "username:password" in the default charset. The same
            // buffer is cleared and reused to build it.
            if (this.username != null && this.password != null) {
                StringBuffer auth = new StringBuffer(this.username);
                auth.append(':');
                auth.append(this.password);
                byte[] raw = auth.toString().getBytes();
                auth.setLength(0);
                auth.append("Basic ");
                org.kobjects.base64.Base64.encode(raw, 0, raw.length, auth);
                serviceConnection.setRequestProperty("Authorization", auth.toString());
            }
        }
    }

}
