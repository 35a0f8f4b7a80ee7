package com.priritix.mobitrade;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;

public class ExService extends Service {

    public Context cont;
    // Информация, которую мы посылаем вовне
    public String INFO_UPDATED = "com.priritix.mobitrade.INFO_UPDATED";

    public String devID;

    public final Uri URIrawquery;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean goToWS(String cmd, String prm, String prmval) {
        // Проверка реквизитов доступа
        if (!checkParameters(cont)) {
            Intent intl = new Intent(INFO_UPDATED);
            intl.putExtra("infostatus", "");
            cont.sendBroadcast(intl);
            return false;
        }

        String[] nii = new NetInfo().getWSAddress(cont);

        String METHOD_NAME = cmd;
        String NAMESPACE = "http://mt.tradeapp.example";
        String SOAP_ACTION = nii[0] + "#mobit:" + METHOD_NAME;

        HttpTransportSE ht = new HttpTransportBasicAuthSE(nii[3], nii[4],
                nii[5]);
        ht.debug = true; // Запрос от нас
        SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME); // НЕ ОПРЕДЕЛЯТЬ
        // DEFAULT
        // NAMESPACE!!!
        // Параметры и ихние значение
        PropertyInfo uidPI = new PropertyInfo();
        uidPI.setName("swid");
        uidPI.setValue(devID);
        rpc.addProperty(uidPI);

        PropertyInfo uidPI1 = new PropertyInfo();
        uidPI1.setName(prm);
        uidPI1.setValue(prmval);
        rpc.addProperty(uidPI1);

        // Параметры самого запроса к серверу
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // Мы не можем везти с собой определения по всем ихним методам!
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc); // В пакет ложим сам метод

        try {
            ht.call(SOAP_ACTION, envelope);
            String result = envelope.getResponse().toString(); // Результат
            // будет
            // распарсен
            return parseLineWS(result); // В локальной таблице дельты
        } catch (Exception e) {
            new BagReport().addReport(getApplicationContext(), "ExService",
                    "goToWS:" + cmd, "3762", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    private boolean goToWS(String cmd) {
        // Проверка реквизитов доступа
        if (!checkParameters(cont)) {
            Intent intl = new Intent(INFO_UPDATED);
            intl.putExtra("infostatus", "");
            cont.sendBroadcast(intl);
            return false;
        }

        String[] nii = new NetInfo().getWSAddress(cont);

        String METHOD_NAME = cmd;
        String NAMESPACE = "http://mt.tradeapp.example";
        String SOAP_ACTION = nii[0] + "#mobit:" + METHOD_NAME;

        HttpTransportSE ht = new HttpTransportBasicAuthSE(nii[3], nii[4],
                nii[5]);
        ht.debug = true; // Запрос от нас
        SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME); // НЕ ОПРЕДЕЛЯТЬ
        // DEFAULT
        // NAMESPACE!!!
        // Параметры и ихние значение
        PropertyInfo uidPI = new PropertyInfo();
        uidPI.setName("swid");
        uidPI.setValue(MainActivity.devID);
        rpc.addProperty(uidPI);

        // Параметры самого запроса к серверу
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // Мы не можем везти с собой определения по всем ихним методам!
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc); // В пакет ложим сам метод

        try {
            ht.call(SOAP_ACTION, envelope);
            String result = envelope.getResponse().toString(); // Результат
            // будет
            // распарсен
            return parseLineWS(result); // В локальной таблице дельты
        } catch (Exception e) {
            new BagReport().addReport(getApplicationContext(), "ExService",
                    "goToWS:" + cmd, "3762", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    class StocksData {
        String storeCode;
        String nomCode;
        double gty;

        StocksData(String s, String n, double g) {
            storeCode = s;
            nomCode = n;
            gty = g;
        }
    }

    private void sendOrder(final int id) {
        DateBuilder dat = new DateBuilder();
        String jsonQuery;

        String whereStatement = "SELECT * FROM vizits" + " WHERE _id = " + id;
        Cursor alldata = getContentResolver().query(URIrawquery, null,
                whereStatement, null, null);
        if (alldata.moveToFirst()) {
            int retailIndex = alldata.getColumnIndex("retail");
            int territoryIndex = alldata.getColumnIndex("territory");
            int docidIndex = alldata.getColumnIndex("docid");
            int datezakazaIndex = alldata.getColumnIndex("datazakaza");
            int priceIndex = alldata.getColumnIndex("price");
            int summazakazaIndex = alldata.getColumnIndex("summazakaza");
            int consIndex = alldata.getColumnIndex("cons");
            int invoceIndex = alldata.getColumnIndex("schetfactura");
            int promoIndex = alldata.getColumnIndex("promo");
            int osnzakazaIndex = alldata.getColumnIndex("osnzakaz");
            int dateInIndex = alldata.getColumnIndex("datein");
            int dateOutIndex = alldata.getColumnIndex("dateout");
            int geoGPSIndex = alldata.getColumnIndex("geogps");
            int discountIndex = alldata.getColumnIndex("allowdiscount");
            int commentIndex = alldata.getColumnIndex("comment");

            // Запаковка данных для веб-сервиса
            JSONObject object = new JSONObject();
            try {
                object.put("command", 1);

                object.put("rcode", alldata.getString(retailIndex));
                object.put("tcode", alldata.getString(territoryIndex));
                object.put("docid", alldata.getString(docidIndex));
                object.put("date", dat.longToString(alldata.getInt(datezakazaIndex)));
                object.put("pcode", alldata.getString(priceIndex));
                object.put("sum", alldata.getDouble(summazakazaIndex));
                object.put("cons", alldata.getInt(consIndex));
                object.put("inv", alldata.getInt(invoceIndex));
                object.put("promo", alldata.getString(promoIndex));
                object.put("ozakaz", alldata.getString(osnzakazaIndex));
                object.put("din", dat.longToString(alldata.getInt(dateInIndex)));
                object.put("dout", dat.longToString(alldata.getInt(dateOutIndex)));
                object.put("place", alldata.getString(geoGPSIndex));
                object.put("dsc", alldata.getInt(discountIndex));
                object.put("comment", alldata.getString(commentIndex));

                // Считываание заказов. Начало
                String whereZakaz = "SELECT * FROM zakaz WHERE zakazcode = " + id;
                Cursor contactListData = getContentResolver().query(URIrawquery,
                        null, whereZakaz, null, null);
                if (contactListData.moveToFirst()) {
                    int nomCodeIndex = contactListData.getColumnIndex("good");
                    int qtyIndex = contactListData.getColumnIndex("zakaz");
                    int priceZakazIndex = contactListData.getColumnIndex("price");

                    JSONArray set = new JSONArray();
                    do {
                        JSONObject item = new JSONObject();
                        item.put("nom", contactListData.getString(nomCodeIndex));
                        item.put("qty", contactListData.getString(qtyIndex));
                        item.put("prs", contactListData.getString(priceZakazIndex));

                        set.put(item);
                    } while (contactListData.moveToNext());
                    object.put("set", set);
                }
                contactListData.close();
                // Считывание заказов. Конец
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonQuery = object.toString();

            goToWS("putorder", "order", jsonQuery);
        }
        alldata.close();
    }

    private void sendSale(final int id) {
        DateBuilder dat = new DateBuilder();
        String jsonQuery;

        String whereStatement = "SELECT * FROM saledocs" + " WHERE _id = " + id;
        Cursor alldata = getContentResolver().query(URIrawquery, null,
                whereStatement, null, null);
        if (alldata.moveToFirst()) {
            int docidIndex = alldata.getColumnIndex("iddoc");
            int statusIndex = alldata.getColumnIndex("targstatus");
            int gpsIndex = alldata.getColumnIndex("gps");
            int backIndex = alldata.getColumnIndex("targbacktype");
            int moddateIndex = alldata.getColumnIndex("moddate");


            // Запаковка данных для веб-сервиса
            JSONObject object = new JSONObject();
            try {

                object.put("position", alldata.getString(gpsIndex));
                object.put("docid", alldata.getString(docidIndex));
                object.put("modtime", dat.longToString(alldata.getInt(moddateIndex)));
                object.put("status", alldata.getString(statusIndex));
                object.put("backtype", alldata.getString(backIndex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonQuery = object.toString();
            Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
            ContentValues cv = new ContentValues();
            cv.put("result", "");
            getContentResolver().update(uri, cv, null, null);

            goToWS("putsales", "data", jsonQuery);
        }
        alldata.close();
    }


    private void sendPKO(final int id) {
        DateBuilder dat = new DateBuilder();
        String jsonQuery;

        String whereStatement = "SELECT * FROM pko" + " WHERE _id = " + id;
        Cursor alldata = getContentResolver().query(URIrawquery, null,
                whereStatement, null, null);
        if (alldata.moveToFirst()) {
            int docidIndex = alldata.getColumnIndex("idpko");
            int statusIndex = alldata.getColumnIndex("targstatus");
            int gpsIndex = alldata.getColumnIndex("gps");
            int dateinIndex = alldata.getColumnIndex("datein");
            int datepkoIndex = alldata.getColumnIndex("datapko");
            int summapkoIndex = alldata.getColumnIndex("summapko");

            // Запаковка данных для веб-сервиса
            JSONObject object = new JSONObject();
            try {

                object.put("position", alldata.getString(gpsIndex));
                object.put("docid", alldata.getString(docidIndex));
                object.put("modtime", dat.longToString(alldata.getInt(dateinIndex)));
                object.put("status", alldata.getString(statusIndex));
                object.put("date", dat.longToString(alldata.getInt(datepkoIndex)));
                object.put("sum", String.valueOf(alldata.getDouble(summapkoIndex)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonQuery = object.toString();
            goToWS("putcash", "data", jsonQuery);
        }
        alldata.close();
    }

    private void createVisitsFromOrders() {
    }

    class FFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.contains("_doc"));
        }
    }

    private void sendNotification() {
        Intent intent = new Intent(this, Messages.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.haveNewNotes)).setAutoCancel(true)
                .setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */,
                notificationBuilder.build());
    }




    /*
     * Аутентификация для веб-сервиса
	 */

    public static class HttpTransportBasicAuthSE extends HttpTransportSE {
        private String username;
        private String password;

        public HttpTransportBasicAuthSE(String url, String username,
                                        String password) {
            super(url, 900000);
            this.username = username;
            this.password = password;
        }

        @Override
        public ServiceConnection getServiceConnection() throws IOException {
            ServiceConnectionSE serviceConnection = new ServiceConnectionSE(
                    this.url);
            addBasicAuthentication(serviceConnection);
            return serviceConnection;
        }

        protected void addBasicAuthentication(ServiceConnection connection)
                throws IOException {
            if (this.username != null && this.password != null) {
                StringBuffer buf = new StringBuffer(this.username);
                buf.append(':').append(this.password);
                byte[] raw = buf.toString().getBytes();
                buf.setLength(0);

                buf.append("Basic ");
                Base64.encode(raw, 0, raw.length, buf);
                connection.setRequestProperty("Authorization", buf.toString());
            }
        }
    }

    /*
     * Вызов веб-сервиса обновления сообщений
     */
    public boolean callWSIM() {
        HttpTransportSE ht = new HttpTransportBasicAuthSE(
                getString(R.string.im_url),
				getString(R.string.im_username),
                getString(R.string.im_password));

        ht.debug = true;
        SoapObject rpc = new SoapObject("http://im.tradeapp.example", "read");
        // Параметры и ихние значение
        PropertyInfo uidPI = new PropertyInfo();
        uidPI.setName("swid");
        uidPI.setValue(devID);
        rpc.addProperty(uidPI);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc); // В пакет ложим сам метод
        try {
            ht.call("http://im.tradeapp.example#im:read", envelope);
            String result = envelope.getResponse().toString(); // Результат

            return parseLineWS(result);
        } catch (Exception e) {
            Log.e("Mess", e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /*
     * Вызов веб-сервиса подтверждения чтения сообщения
     */
    public boolean confMessage(String id) {

        HttpTransportSE ht = new HttpTransportBasicAuthSE(
                getString(R.string.im_url),
				getString(R.string.im_username),
                getString(R.string.im_password));

        ht.debug = true;
        SoapObject rpc = new SoapObject("http://im.tradeapp.example", "conf");
        // Параметры и ихние значение
        PropertyInfo uidPI = new PropertyInfo();
        uidPI.setName("swid");
        uidPI.setValue(devID);
        rpc.addProperty(uidPI);

        PropertyInfo idPI = new PropertyInfo();
        idPI.setName("mesid");
        idPI.setValue(id);
        rpc.addProperty(idPI);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc); // В пакет ложим сам метод
        try {
            ht.call("http://im.tradeapp.example#im:conf", envelope);
            String result = envelope.getResponse().toString(); // Результат

            return parseLineWS(result);
        } catch (Exception e) {
            Log.e("Mess", e.toString());
            e.printStackTrace();
        }

        return false;
    }

    private void SendLogs() {
        // Поиск непереданных данных
        String whereStatement = "SELECT * FROM log";
        Cursor contactListData = getContentResolver().query(URIrawquery, null,
                whereStatement, null, null);
        if (contactListData.moveToFirst()) {
            int dataIndex = contactListData.getColumnIndex("data");
            int classIndex = contactListData.getColumnIndex("class");
            int moduleIndex = contactListData.getColumnIndex("module");
            int positionIndex = contactListData.getColumnIndex("position");
            int bagIndex = contactListData.getColumnIndex("bag");
            int idIndex = contactListData.getColumnIndex("_id");
            boolean deleted = true;
            do {
                DateBuilder data = new DateBuilder();
                String date = data.longToString(contactListData.getInt(dataIndex));

                String result = callWSBag(date, contactListData.getString(classIndex),
                        contactListData.getString(moduleIndex),
                        contactListData.getString(positionIndex),
                        contactListData.getString(bagIndex));
                if (!result.equals("0")) {
                    deleted = false;
                }
            } while (contactListData.moveToNext());
            if (deleted) {
                Uri uri = Uri.parse("content://com.provider.mobitrade/log");
                getContentResolver().delete(uri, null, null);
            }
        }
        contactListData.close();
    }

    public String callWSBag(String date, String clas, String module, String position, String Bag) {

        HttpTransportSE ht;

        ht = new HttpTransportSE("http://lic.tradeapp.example:24888/license/ws/mtlic");

        ht.debug = true;
        SoapObject rpc = new SoapObject("http://lic.tradeapp.example", "bagcollector");
        PropertyInfo uidPI = new PropertyInfo();
        uidPI.setName("time");
        uidPI.setValue(date);
        rpc.addProperty(uidPI);

        PropertyInfo macPI = new PropertyInfo();
        macPI.setName("mac");
        macPI.setValue(MainActivity.MACWIFI);
        rpc.addProperty(macPI);

        PropertyInfo imeiPI = new PropertyInfo();
        imeiPI.setName("imei");
        imeiPI.setValue(MainActivity.IMEI);
        rpc.addProperty(imeiPI);

        PropertyInfo swidPI = new PropertyInfo();
        swidPI.setName("swid");
        swidPI.setValue(MainActivity.devID);
        rpc.addProperty(swidPI);

        PropertyInfo classPI = new PropertyInfo();
        classPI.setName("class");
        classPI.setValue(clas);
        rpc.addProperty(classPI);

        PropertyInfo modulePI = new PropertyInfo();
        modulePI.setName("module");
        modulePI.setValue(module);
        rpc.addProperty(modulePI);

        PropertyInfo positionPI = new PropertyInfo();
        positionPI.setName("position");
        positionPI.setValue(position);
        rpc.addProperty(positionPI);

        PropertyInfo bagPI = new PropertyInfo();
        bagPI.setName("bag");
        bagPI.setValue(Bag);
        rpc.addProperty(bagPI);




        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc); // В пакет ложим сам метод
        try {
            ht.call("http://lic.tradeapp.example#mtlic:bagcollector", envelope);
            return envelope.getResponse().toString(); // Результат
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
