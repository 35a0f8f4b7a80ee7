/*
 * Shows a report, fetched from a SOAP web service, as HTML in a landscape WebView for one day or
 * one month. The mode and nowDate fields hold the chosen period and are sent with every request.
 * Picking a period updates both fields, relabels perButton through updateButton, then calls
 * GetDataFromServer. Its worker thread posts the decoded page to handler, which loads it on the
 * main thread and swaps the two exchange buttons.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ShowReportActivity extends Activity {
    public Button exchButton;

    public Button exchButtonColor;
    /**
     * "1" means a single day and "0" means a month; updateButton labels only these two values.
     */
    private String mode;
    /**
     * Period start sent as the date parameter. Its first eight characters are yyyyMMdd, as parsed
     * in onCreateDialog.
     */
    private String nowDate;
    private Context cont;
    Handler handler;
    public Button perButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_reports);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        cont = this;
        // Both fields must be set before updateButton runs, because it calls mode.equals and
        // formats nowDate.
        mode = "1";
        nowDate = new DateBuilder().getNowDateOnly();

        final WebView myWebView = (WebView) findViewById(R.id.webViewRep);
        myWebView.getSettings().setDefaultTextEncodingName("utf-8");


        exchButton = (Button) findViewById(R.id.butSDocUpdBlack001);
        exchButtonColor = (Button) findViewById(R.id.butSDocUpd);
        perButton = (Button) findViewById(R.id.butPeriod);
        updateButton();

        GetDataFromServer();

        handler = new Handler() {
            public void handleMessage(Message msg) {
                String prs;
                // what 0 carries the decoded HTML in obj; what 1 carries nothing and only swaps
                // the buttons back.
                switch (msg.what) {
                    case 0:
                        prs = (String) msg.obj;

                        myWebView.getSettings().setDefaultTextEncodingName("utf-8");
                        myWebView.loadDataWithBaseURL(null, prs, "text/html", "UTF-8", null);

                        // After a page loads, the plain button replaces the colored one.
                        exchButtonColor.setVisibility(View.GONE);
                        exchButton.setVisibility(View.VISIBLE);

                        break;
                    case 1:

                        exchButtonColor.setVisibility(View.VISIBLE);
                        exchButton.setVisibility(View.GONE);
                        break;
                }
            }
        };
    }

    /**
     * Runs the SOAP call on a worker thread. The request sends the nowDate and mode the user
     * picked.
     */
    private void GetDataFromServer() {

        new Thread(new Runnable() {
            public void run() {

                String METHOD_NAME = "getdelreport";
                String prs = "";

                NetInfo ni = new NetInfo();
                String[] wsinfo = ni.getWSAddress(cont);
                String SOAP_ACTION = wsinfo[0] + "#mobit:" + METHOD_NAME;
                HttpTransportSE ht = new ExService.HttpTransportBasicAuthSE(wsinfo[3], wsinfo[4], wsinfo[5]);
                ht.debug = true;
                SoapObject request = new SoapObject("http://mt.mobit.kz", METHOD_NAME);
                PropertyInfo swidParam = new PropertyInfo();
                swidParam.setName("swid");
                swidParam.setValue(MainActivity.devID);
                request.addProperty(swidParam);

                PropertyInfo codeParam = new PropertyInfo();
                codeParam.setName("code");
                codeParam.setValue("2758b8b0-9b26-11db-907b-0013d336a895");
                request.addProperty(codeParam);

                PropertyInfo dateParam = new PropertyInfo();
                dateParam.setName("date");
                dateParam.setValue(nowDate);
                request.addProperty(dateParam);

                PropertyInfo modeParam = new PropertyInfo();
                modeParam.setName("mode");
                modeParam.setValue(mode);
                request.addProperty(modeParam);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // implicitTypes leaves xsi:type attributes off the parameters.
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(request);

                // Any failure in the call or in reading the response leaves prs empty, so no
                // message is sent and the WebView keeps its last page.
                try {
                    ht.call(SOAP_ACTION, envelope);
                    prs = envelope.getResponse().toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    prs = "";
                }
                if (prs.isEmpty() == false) {
                    // The response is Base64 text; it is decoded to bytes and read as UTF-8 HTML.
                    byte[] buff = Base64.decode(prs, Base64.DEFAULT);
                    try {
                        prs = new String(buff, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The handler was created on the main thread, so handleMessage touches the
                    // WebView there and not on this worker.
                    Message msg = handler.obtainMessage(0, prs);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public void butSDocUpd_click(View view) {
        GetDataFromServer();
    }


    public void butPeriod_click(View v) {
        // removeDialog drops the cached dialog, so onCreateDialog builds it again on every click.
        removeDialog(0);
        showDialog(0);

    }

    /**
     * id 0 builds the period list. id 1 builds a date picker seeded from nowDate, taking the year
     * from characters 0–3, the month from 4–5 and the day from 6–7.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                String[] titleStrings = new String[4];
                titleStrings[0] = getString(R.string.proshlyymesyac);
                titleStrings[1] = getString(R.string.etotmesyac);
                titleStrings[2] = getString(R.string.Segodnya);
                titleStrings[3] = getString(R.string.odinden);
                adb.setTitle(R.string.vyborperiodanachisleniya);
                adb.setItems(titleStrings, selPeriodNach);
                return adb.create();
            case 1:
                String yearStrt = nowDate.substring(0, 4);
                String monthStrt = nowDate.substring(4, 6);
                String dayStrt = nowDate.substring(6, 8);
                int daya = Integer.parseInt(dayStrt);
                // DatePickerDialog counts months from 0, so month 03 in nowDate becomes 2.
                int ma = Integer.parseInt(monthStrt) - 1;
                int ya = Integer.parseInt(yearStrt);
                return new DatePickerDialog(this, myCallBackDeliv, ya, ma, daya);
        }
        // Any other id gets an empty alert dialog.
        return adb.create();
    }


    /**
     * Rebuilds nowDate as yyyyMMdd plus four zeros and zero-pads month and day, so month 3 and day
     * 7 give "0307". It then switches to single-day mode and refetches.
     */
    DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth, 0, 0);
            String dateString = "";
            dateString = "" + c.get(Calendar.YEAR);
            // Calendar months start at 0, so one is added back before formatting.
            int month = c.get(Calendar.MONTH) + 1;
            if (month < 10)
                dateString += "0" + Integer.toString(month);
            else
                dateString += Integer.toString(month);
            int day = c.get(Calendar.DAY_OF_MONTH);
            if (day < 10)
                dateString += "0" + Integer.toString(day);
            else
                dateString += Integer.toString(day);
            // onCreateDialog reads only the first eight characters, so these zeros do not affect
            // the seeded picker.
            dateString += "0000";
            nowDate = dateString;
            mode = "1";
            updateButton();
            GetDataFromServer();
        }
    };

    /**
     * Items follow titleStrings order. 0 and 1 each set mode 0 with a month start from
     * getBeginOfMonth, and 2 sets mode 1 for today. 3 opens the date picker, whose callback sets
     * the period and refetches.
     */
    DialogInterface.OnClickListener selPeriodNach = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {

            switch (item) {
                case 0:
                    mode = "0";
                    nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getDateMinusMonth(-1));
                    updateButton();
                    GetDataFromServer();
                    break;
                case 1:
                    mode = "0";
                    nowDate = new DateBuilder().getBeginOfMonth(new DateBuilder().getNowDateOnly());
                    updateButton();
                    GetDataFromServer();
                    break;
                case 2:
                    mode = "1";
                    nowDate = new DateBuilder().getNowDateOnly();
                    updateButton();
                    GetDataFromServer();
                    break;
                case 3:
                    removeDialog(1);
                    showDialog(1);
                    break;
            }
        }
    };

    /**
     * Mode 0 shows month and year, and mode 1 adds the day. Any other mode leaves the label
     * unchanged.
     */
    private void updateButton() {
        if (mode.equals("0")) {
            perButton.setText(new DateBuilder().getMonthAndYear(nowDate, cont));
        } else {
            if (mode.equals("1")) {
                perButton.setText(new DateBuilder().getDateAndMonthAndYear(nowDate, cont));
            }
        }
    }

}
