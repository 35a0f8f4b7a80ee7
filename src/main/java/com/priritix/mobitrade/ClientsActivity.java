/*
 * Shows a pickable list of retail clients and returns the chosen one to the calling activity. The
 * rows come from raw SQL queries through the app's content provider. Three modes share the fields
 * filter, onlyMyRetails and openGroups: a name search, the user's own route list, and a browsable
 * tree of all retails with a breadcrumb path. When a search finds nothing locally, the user can
 * query the remote SOAP service. Results from that call go through resultHandler back to the UI
 * thread, where a chosen remote client is stored locally and the list reloads. A small GPS/network
 * listener keeps the shared position fields in MainActivity up to date.
 */
package com.priritix.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen for choosing a client. A normal (non-group) row is returned with setResult and the
 * activity finishes; a group row opens that group instead.
 */
public class ClientsActivity extends Activity {

   final String LOG_TAG = "mobiTRADELogs";
   public ArrayList<ListData> aList;
   public ListView clList;
   public CatalogAdapter catAdapter;
   public Button butFindRetailsOnOffice;
   public Context cont;
   public String terCode;
   private LocationManager locationManager;
   /**
    * Breadcrumb path through the retail tree. Element 0 is always the root sentinel {"", ""}.
    * Entries whose first value is empty are skipped when rows are built. The first value of the
    * last element is the parent whose children are listed when browsing all retails.
    */
   public ArrayList<String[]> openGroups;
   /**
    * Read from the intent extra. When it is non-zero, the ll01 view is hidden and the own-route
    * list keeps only retails with a positive day column for today.
    */
   public int dayfilter = 0;
   /**
    * Lowercased, trimmed search text. When it is not empty, addClientRows runs the name search no
    * matter what onlyMyRetails says.
    */
   public String filter = "";
   /**
    * When filter is empty, true lists only retails in retailmar for the territory; false browses
    * all retails under the current group.
    */
   public boolean onlyMyRetails = true;
   /**
    * Last result of the remote search. It is filled on the UI thread by handler message 0 and read
    * by dialog 0 and its click listener by position.
    */
   private ArrayList<RetailData> findedClients = new ArrayList<RetailData>();
   /**
    * Day of week of the order date, with Monday = 1 through Sunday = 7. It is bound to the vizits
    * dayofweek filter in the search and all-retails queries.
    */
   public int dayWeek;
   /**
    * Created on the UI thread so the network threads can hand their results back and touch views
    * safely. what=0 carries a remote search result; what=1 signals that a remote client was
    * inserted.
    */
   private Handler resultHandler;
   /**
    * Counts location fixes since updateGeo last started updates. The second fix stops the updates.
    */
   public int gpsCounter = 0;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.clients);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      cont = this;

      // The location manager is obtained only for these two posEnable values; the location code
      // below checks the same values before using it.
      if (MainActivity.posEnable == 0 ||
              MainActivity.posEnable == 2) {
         locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      }

      butFindRetailsOnOffice = (Button) findViewById(R.id.butFindRetailsOnOffice);
      butFindRetailsOnOffice.setVisibility(View.INVISIBLE);

      aList = new ArrayList<ListData>();
      clList = (ListView) findViewById(R.id.cliensList);
      terCode = new MyPreferences().getString(cont, "territory");

      openGroups = new ArrayList<String[]>();
      // Root sentinel. With only this entry, getClients shows no breadcrumb rows and browses
      // children of parent "".
      openGroups.add(new String[]{"", ""});
      catAdapter = new CatalogAdapter(cont, aList);
      clList.setAdapter(catAdapter);

      Intent iin = getIntent();
      // If the extra is missing, 0 is used, so the weekday is taken from the epoch instant in the
      // default time zone.
      long datazakaza = iin.getLongExtra("datazakaza", 0);
      dayfilter = iin.getIntExtra("dayfilter", 0);
      if (dayfilter != 0) {
         findViewById(R.id.ll01).setVisibility(View.GONE);
      }
      Calendar c = Calendar.getInstance(TimeZone.getDefault());
      c.setTimeInMillis(datazakaza * 1000);

      // Calendar.DAY_OF_WEEK runs Sunday = 1 to Saturday = 7. Subtracting 1 and mapping 0 to 7
      // gives Monday = 1 through Sunday = 7. For example, Wednesday is 4, giving 3, and Sunday is
      // 1, giving 0 and then 7.
      dayWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
      if (dayWeek == 0) {
         dayWeek = 7;
      }

      // The first load runs with an empty filter, onlyMyRetails true and only the root sentinel,
      // so the own-route list is shown.
      getClients();

      clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            ListData cd = aList.get(position);

            // A group row rebuilds openGroups as the full path from the root down to the clicked
            // group. It walks up the parent column of retails, looking up each code by sid, until
            // a parent of "" is reached.
            if (cd.retailgroup == 1) {
               openGroups.clear();
               openGroups.add(new String[]{cd.retailcode});
               Cursor cursor;
               String parent = cd.retailcode;
               // Trace for group B whose parent is A, where A's parent is "". Start with [{B}].
               // Pass 1 gives [{A},{B,nameB}]. Pass 2 gives [{""},{A,nameA},{B,nameB}]. Each pass
               // replaces the placeholder at index 0 with {code, name} and then pushes the next
               // parent as a new placeholder.
               do {
                  Uri uri = Uri.parse("content://com.provider.mobitrade/rawquery");
                  String _sql = "SELECT * FROM retails WHERE sid = ?";
                  cursor = getContentResolver().query(uri, null, _sql, new String[]{parent}, null);

                  if (cursor.moveToFirst()) {
                     openGroups.set(0, new String[]{parent, cursor.getString(cursor.getColumnIndex(
                             "name"))});
                     parent = cursor.getString(cursor.getColumnIndex("parent"));
                     openGroups.add(0, new String[]{parent});
                  } else {
                     // A parent missing from retails ends the walk as the root does.
                     openGroups.set(0, new String[]{""});
                     parent = "";
                  }

                  cursor.close();
               } while (!parent.equals(""));
               // The root sentinel goes first. The one-element {""} left by the last pass stays in
               // the list, but getClients only reads index 0 of each entry, finds it empty and
               // skips it, so no out-of-range access happens.
               openGroups.add(0, new String[]{"", ""});
               getClients();
            } else {
               // A non-group row is handed back to the caller, unless it is marked hidden.
               openVizit(cd.retailcode, cd.retailname, cd.sid, cd.hide);
            }
         }
      });

      // Runs on the UI thread, so dialogs, toasts and adapter updates are safe here even though
      // the messages come from worker threads.
      resultHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case 0:
                  findedClients = (ArrayList<RetailData>) msg.obj;
                  if (findedClients.size() != 0) {
                     // onPrepareDialog does nothing, so the cached dialog has to be removed first.
                     // That forces onCreateDialog to rebuild the list from the new findedClients.
                     removeDialog(0);
                     showDialog(0);
                  } else {
                     infoToast(1);
                  }
                  break;

               // Sent after a remote client has been stored locally. It resets to the own-route
               // root view so the updated local data is shown. filter is left as it is, so an
               // active search is run again.
               case 1:
                  openGroups.clear();
                  openGroups.add(new String[]{"", ""});
                  onlyMyRetails = true;
                  getClients();
                  catAdapter.notifyDataSetChanged();
                  break;
            }
         }
      };
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      switch (id) {
         case 0:
            // Each entry has three lines: name, registration number and address. Its position
            // matches its index in findedClients, which myClickListenerDd relies on.
            ArrayList<String> myList = new ArrayList<String>();
            for (int i = 0; i < findedClients.size(); i++) {
               myList.add(findedClients.get(i).name + "\n" + findedClients.get(i).regnom + "\n" +
                       findedClients.get(i).address);
            }

            adb.setTitle(getString(R.string.clientsactivityRezultatpoiska));
            adb.setAdapter(new ArrayAdapter<String>(this,
                            android.R.layout.select_dialog_item,
                            myList),
                    myClickListenerDd);
            break;
         // Modal yes/no prompt that cannot be cancelled. addClientRows shows it when a filter longer
         // than three characters finds no local rows.
         case 1:
            // Локально ничего не найдено. Искать в офисе?
            adb.setTitle(getString(R.string.clientsactivityNichegonenaydeno));
            adb.setMessage(getString(R.string.clientsactivityIskatvofise));
            adb.setNegativeButton(getString(R.string.textNo), myClickListenerSDD);
            adb.setPositiveButton(getString(R.string.textYes), myClickListenerSDD);
            adb.setCancelable(false);
            break;
         default:
            break;
      }
      // Built fresh each time, because the showing code calls removeDialog first.
      return adb.create();
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {

   }

   /**
    * Handles the office-search prompt. "No" just closes it. "Yes" runs the remote search with the
    * current filter, but only when the device reports a connection; otherwise it shows the
    * no-connection toast.
    */
   DialogInterface.OnClickListener myClickListenerSDD = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         switch (which) {
            case Dialog.BUTTON_NEGATIVE:
               break;
            case Dialog.BUTTON_POSITIVE:
               if (new NetInfo().isOnline(cont)) {
                  findOnOffice(filter);
               } else {
                  infoToast(0);
               }
               break;
         }
      }
   };

   /**
    * 0 = no active connection, 1 = nothing found in the office; other values do nothing.
    */
   private void infoToast(int msg) {
      switch (msg) {
         case 0:
            Toast.makeText(cont, getString(R.string.mainactivity_notactiveconnect),
                    Toast.LENGTH_LONG).show();
            break;
         case 1:
            Toast.makeText(cont, getString(R.string.clientsactivityNichegonenaydenovofise),
                    Toast.LENGTH_LONG).show();
            break;
         default:
            break;
      }

   }

   /**
    * The picked remote client's code is sent to addClientFromOffice, which fetches the full record
    * and stores it locally.
    */
   DialogInterface.OnClickListener myClickListenerDd = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
         String code = findedClients.get(item).code;
         LogUtil.log("resp1 111 " + code);
         addClientFromOffice(code);
      }
   };

   /**
    * On a worker thread, calls the getclientbyid SOAP method with the device id and the client
    * code. Each returned client is inserted into the local retails table. If the response has a
    * non-null clients key, message 1 is sent so the UI reloads. If the call or parsing fails, the
    * exception is printed and no message is sent, so the list stays as it was.
    */
   private void addClientFromOffice(final String code) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            String resp = "";
            NetInfo netInfo = new NetInfo();
            // Index 0 is the prefix of the SOAP action; indexes 3 to 5 are passed to the
            // basic-auth transport. Other indexes are not used here.
            String[] connectParams = netInfo.getWSAddress(cont);
            String NAMESPACE = "http://mt.mobit.kz";
            String URL = connectParams[0];
            String METHOD_NAME = "getclientbyid";
            String SOAP_ACTION = URL + "#mobit:" + METHOD_NAME;
            HttpTransportSE ht = new ExService.HttpTransportBasicAuthSE(connectParams[3],
                    connectParams[4], connectParams[5]);
            ht.debug = true;
            SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo multpr = new PropertyInfo();
            multpr.setName("swid");
            multpr.setValue(MainActivity.devID);
            soapObject.addProperty(multpr);

            multpr = new PropertyInfo();
            multpr.setName("id");
            multpr.setValue(code);
            soapObject.addProperty(multpr);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(soapObject);
            // Transport errors are only printed. With no response resp reads "null", and
            // new JSONObject("null") throws JSONException, which the catch below swallows.
            try {
               ht.call(SOAP_ACTION, envelope);
            } catch (HttpResponseException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            } catch (XmlPullParserException e) {
               e.printStackTrace();
            }
            try {
               resp = String.valueOf(envelope.getResponse());
            } catch (SoapFault e) {
               e.printStackTrace();
            }

            List<String[]> mainInfo = new ArrayList<String[]>();
            JSONObject mainObject;
            try {
               mainObject = new JSONObject(resp);

               // position, comment and category are optional and default to "". Every other field
               // is required; getString or getInt throws JSONException if one is missing, which
               // ends the whole loop.
               if (!mainObject.isNull("clients")) {
                  JSONArray jArray;
                  jArray = mainObject.getJSONArray("clients");

                  for (int i = 0; i < jArray.length(); i++) {
                     JSONObject cliens = jArray.getJSONObject(i);
                     String code = cliens.getString("code");
                     String name = cliens.getString("name");
                     String address = cliens.getString("address");
                     String parentuuid = cliens.getString("parentuuid");
                     String position = "";
                     if (!cliens.isNull("position")) {
                        position = cliens.getString("position");
                     }
                     String comment = "";
                     if (!cliens.isNull("comment")) {
                        comment = cliens.getString("comment");
                     }
                     String category = "";
                     if (!cliens.isNull("category")) {
                        category = cliens.getString("category");
                     }

                     int isgroup = cliens.getInt("isgroup");
                     int deleted = cliens.getInt("deleted");
                     String regnom = cliens.getString("regnom");
                     String uuid = cliens.getString("uuid");

                     Retails.insertRetail(cont, code, name, address, parentuuid, isgroup,
                             deleted, regnom, uuid, position, comment, category);
                  }
                  // Sent only after the loop, once all returned clients have been inserted. If the
                  // clients key is missing or null, no reload happens.
                  resultHandler.sendEmptyMessage(1);
               }

            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }).start();
   }

   /**
    * Button handler. The button is visible only while a search has local results. It sends the
    * current filter to the office search, and is blocked with a toast when offline.
    */
   public void butFindRetailsOnOffice_Click(View v) {
      if (new NetInfo().isOnline(cont)) {
         findOnOffice(filter);
      } else {
         infoToast(0);
      }
   }

   /**
    * Returns the retail's code, name and sid as result extras and finishes. Rows with hide == 1
    * only get a toast, and the screen stays open.
    */
   private void openVizit(String code, String name, String sid, int hide) {
      if (hide == 1) {
         Toast.makeText(this, getString(R.string.clientsactivityElementudalen), Toast.LENGTH_LONG).show();
      } else {
         Intent in = new Intent();
         in.putExtra("retailcode", code);
         in.putExtra("retailname", name);
         in.putExtra("sid", sid);
         setResult(RESULT_OK, in);
         finish();
      }
   }

   /**
    * Rebuilds aList from scratch. It adds a breadcrumb row for each named entry in openGroups,
    * then the rows from addClientRows for the last entry, then refreshes the adapter.
    */
   private void getClients() {

      aList.clear();

      for (int i = 0; i < openGroups.size(); i++) {
         // This skips both the root sentinel and the one-element {""} placeholder; only index 0 is
         // read, so the one-element array is safe here.
         if (openGroups.get(i)[0].equals("")) {
         } else {
            aList.add(new ListData(openGroups.get(i)[1], openGroups.get(i)[0], "", "",
                    0, 0, 0, 0, 1, 1, 0, 0, 0, "", 0));
         }
      }
      // The deepest breadcrumb is the parent for the browse query. With only the root it is "",
      // which lists top-level entries.
      addClientRows(openGroups.get(openGroups.size() - 1)[0]);
      catAdapter.notifyDataSetChanged();
   }

   /**
    * Picks one of three queries and appends its rows to aList. All three share the joins: open
    * debts count and oldest debt date (DBT), the current spcons entry for docdate (SPC), whether
    * any visit or route entry exists (CNTITR), whether one exists for the chosen weekday (CNTFST),
    * and the latest visit time (LASTVIZ).
    */
   private void addClientRows(String parent) {

      Cursor cursor;
      Uri uri;


      Calendar rightNow = Calendar.getInstance();
      // Unlike dayWeek, which comes from the order date, this weekday comes from the device clock,
      // and only the own-route query uses it.
      int today = rightNow.get(Calendar.DAY_OF_WEEK);
      // Written straight into the SQL, so spcons rows are kept only when datestart <= docdate <=
      // datestop.
      long docdate = new DateBuilder().getDate(cont);

      // Name search over all non-group retails, matching namelc with LIKE. filter is already
      // lowercased by the search dialog, so this matches regardless of case.
      if (filter.length() > 0) {
         uri = Uri.parse("content://com.provider.mobitrade/rawquery");
         String _sql = "SELECT RTL.sid, RTL.name AS retailname," + "RTL.code AS retailcode," +
                 "RTL.addres AS retailaddres, RTL.isgroup AS retailgroups, " +
                 "RTL.hide, RTL.regnom, RTL.comment AS comment, DBT.doc, " +
                 "DBT.maxdt, SPC.day, SPC.docum, " +
                 "CASE WHEN LASTVIZ.lastvizit is null THEN 0 ELSE LASTVIZ.lastvizit END AS lastvizit , " +
                 "CASE WHEN CNTITR.days is null THEN 0 ELSE 1 END AS itrdays, " +
                 "CASE WHEN CNTFST.days is null THEN 0 ELSE 1 END AS fstdays " +
                 "FROM retails as RTL left outer join " +
                 "(SELECT retail, COUNT(*) as doc, MIN(docdate) as maxdt FROM debts WHERE territory = ? AND " +
                 "debt > 0" +
                 " GROUP BY retail) as DBT " +
                 "ON RTL.sid = DBT.retail " +
                 "left outer join " +
                 "(SELECT * FROM " +
                 "(SELECT retail, day, docum FROM spcons WHERE territory = ? AND " +
                 "datestart <= " + docdate + " AND datestop >= " + docdate +
                 " ORDER BY dateset DESC)) as SPC " +
                 "ON RTL.sid = SPC.retail " +
                 "left outer join " +
                 "(SELECT retail, COUNT(*) as days FROM vizits WHERE territory = ? " +
                 "GROUP BY " +
                 "retail) as CNTITR " +
                 "ON RTL.sid = CNTITR.retail " +
                 "left outer join " +
                 "(SELECT retail, COUNT(*) as days FROM vizits WHERE territory = ? " +
                 "AND dayofweek = ? GROUP BY retail) as CNTFST " +
                 "ON RTL.sid = CNTFST.retail " +
                 "left outer join " +
                 "(SELECT retail, MAX(datein) as lastvizit FROM vizits WHERE territory = ? " +
                 "GROUP BY retail) as LASTVIZ " +
                 "ON RTL.sid = LASTVIZ.retail " +
                 "WHERE RTL.namelc LIKE ? AND RTL.isgroup = 0 " +
                 "ORDER BY RTL.namelc, RTL.name";

         // The placeholders are bound in order: debts, spcons, visit count, weekday-visit
         // territory, dayWeek, last-visit territory, then the %filter% pattern. Changing the SQL
         // means keeping this array in step.
         cursor = getContentResolver().query(uri, null, _sql, new String[]{terCode, terCode,
                 terCode, terCode, Integer.toString(dayWeek), terCode, "%" + filter + "%"}, null);
      } else {
         // Own route: only non-group retails listed in retailmar for the territory. Rows with a
         // retailmar entry for today come first, because of ORDER BY fstdays DESC.
         if (onlyMyRetails) {
            uri = Uri.parse("content://com.provider.mobitrade/rawquery");

            // Converts Sunday = 1 to Saturday = 7 into Monday = 1 to Sunday = 7. This selects the
            // column name, day1 to day7, of retailmar, e.g. Tuesday (3) gives day2.
            if ((today - 1) == 0) {
               today = 7;
            } else {
               today = today - 1;
            }

            String _sql = "SELECT RTL.sid, RTL.name AS retailname, " +
                    "RTL.code AS retailcode, RTL.addres AS retailaddres, RTL.isgroup AS retailgroups, " +
                    "RTL.hide, RTL.regnom, RTL.comment AS comment, DBT.doc, " +
                    "DBT.maxdt, SPC.day, SPC.docum, " +
                    "CASE WHEN LASTVIZ.lastvizit is null THEN 0 ELSE LASTVIZ.lastvizit END AS lastvizit , " +
                    "CASE WHEN CNTITR.days is null THEN 0 ELSE 1 END AS itrdays, " +
                    "CASE WHEN CNTFST.days is null THEN 0 ELSE 1 END AS fstdays " +
                    "FROM retails as RTL " +
                    "left outer join (SELECT retail, COUNT(*) as doc, MIN(docdate) as maxdt FROM " +
                    "debts WHERE territory = ? AND debt > 0 GROUP BY retail) as DBT " +
                    "ON RTL.sid = DBT.retail left outer join " +
                    "(SELECT * FROM (SELECT retail, day, docum FROM spcons " +
                    "WHERE territory = ? AND " +
                    "datestart <= " + docdate + " AND datestop >= " + docdate +
                    " ORDER BY dateset DESC)) as SPC " +
                    "ON RTL.sid = SPC.retail left outer join " +
                    "(SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? GROUP BY " +
                    "retail) as CNTITR " +
                    "ON RTL.sid = CNTITR.retail left outer join " +
                    "(SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? " +
                    "AND day" + String.valueOf(today) + "= 1 GROUP BY retail) as CNTFST " +
                    "ON RTL.sid = CNTFST.retail left outer join " +
                    "(SELECT retail, MAX(datein) as lastvizit FROM vizits WHERE territory = ? " +
                    "GROUP BY retail) as LASTVIZ ON RTL.sid = LASTVIZ.retail " +
                    "WHERE RTL.isgroup = 0 AND " +
                    "RTL.sid in (SELECT retail FROM retailmar WHERE territory = ?";
            // With a day filter, the list is narrowed to retailmar entries whose column for today
            // is positive. The closing parenthesis of the IN subquery is added afterwards, so the
            // clause must stay inside it.
            if (dayfilter > 0) {
               _sql = _sql + " AND day" + String.valueOf(today) + " > 0";
            }
            _sql = _sql + ") " +
                    "ORDER BY fstdays DESC, " +
                    "RTL.namelc, " +
                    "RTL.name";

            // Six territory values, for debts, spcons, the two retailmar counts, last visit and
            // the IN subquery. Here the weekday is part of the SQL text rather than a bound value.
            cursor = getContentResolver().query(uri, null, _sql, new String[]{terCode, terCode,
                    terCode, terCode, terCode, terCode}, null);
         } else {
            // Tree browse: children of the given parent, groups first and then by name. These rows
            // can include groups, which open on click.
            uri = Uri.parse("content://com.provider.mobitrade/rawquery");

            String _sql = "SELECT RTL.sid, RTL.name AS retailname," + "RTL.code AS retailcode," +
                    "RTL.addres AS retailaddres, RTL.isgroup AS retailgroups, " +
                    "RTL.hide, RTL.regnom, RTL.comment AS comment, DBT.doc, " +
                    "DBT.maxdt, SPC.day, " +
                    "SPC.docum, " +
                    "CASE WHEN LASTVIZ.lastvizit is null THEN 0 ELSE LASTVIZ.lastvizit END AS lastvizit , " +
                    "CASE WHEN CNTITR.days is null THEN 0 ELSE 1 END AS itrdays, " +
                    "CASE WHEN CNTFST.days is null THEN 0 ELSE 1 END AS fstdays " +
                    "FROM retails as RTL left outer join " +
                    "(SELECT retail, COUNT(*) as doc, MIN(docdate) as maxdt FROM debts WHERE territory = ? AND " +
                    "debt > 0 GROUP BY retail) as DBT " +
                    "ON RTL.sid = DBT.retail " +
                    "left outer join " +
                    "(SELECT * FROM (SELECT retail, day, docum FROM spcons WHERE territory = ? AND " +
                    "datestart <= " + docdate + " AND datestop >= " + docdate + " ORDER BY dateset DESC)) as SPC " +
                    "ON RTL.sid = SPC.retail " +
                    "left outer join " +
                    "(SELECT retail, COUNT(*) as days FROM vizits WHERE territory = ? " +
                    "GROUP BY retail) as CNTITR " +
                    "ON RTL.sid = CNTITR.retail " +
                    "left outer join (SELECT retail, COUNT(*) as days FROM vizits WHERE territory = ? " +
                    "AND dayofweek = ? GROUP BY retail) as CNTFST " +
                    "ON RTL.sid = CNTFST.retail " +
                    "left outer join " +
                    "(SELECT retail, MAX(datein) as lastvizit FROM vizits WHERE territory = ? " +
                    "GROUP BY retail) as LASTVIZ " +
                    "ON RTL.sid = LASTVIZ.retail " +
                    "WHERE parent = ? " +
                    "ORDER BY RTL.isgroup DESC, " +
                    "RTL.namelc, " +
                    "RTL.name";

            // Same order as the search query, except that the parent code replaces the LIKE
            // pattern as the last value.
            cursor = getContentResolver().query(uri, null, _sql, new String[]{terCode, terCode,
                    terCode, terCode, Integer.toString(dayWeek), terCode, parent}, null);
         }
      }

      int codeCol;
      int nameCol;
      int addressCol;
      int groupCol;
      int regnomCol;
      int sidCol;
      int commentCol;
      int lastVizitCol;

      codeCol = cursor.getColumnIndex("retailcode");
      nameCol = cursor.getColumnIndex("retailname");
      addressCol = cursor.getColumnIndex("retailaddres");
      groupCol = cursor.getColumnIndex("retailgroups");
      regnomCol = cursor.getColumnIndex("regnom");
      sidCol = cursor.getColumnIndex("sid");
      commentCol = cursor.getColumnIndex("comment");
      lastVizitCol = cursor.getColumnIndex("lastvizit");

      // Hidden before each load. It becomes visible again only if a search adds at least one row.
      butFindRetailsOnOffice.setVisibility(View.INVISIBLE);

      int cc = cursor.getCount();
      if (cursor.moveToFirst()) {
         do {
            // Rows whose code is exactly one of these two values never appear in the list.
            if (cursor.getString(codeCol).equals("00000000") || cursor.getString(codeCol).equals("qqqqqqqq")) {
            } else {
               Calendar c;
               Calendar d;
               Calendar e;
               // This is the MIN(docdate) of open debts, stored in seconds (it is multiplied by
               // 1000 below). 0 means no open debt, and then diffDays and docCount stay 0.
               long maxDt = cursor.getLong(cursor.getColumnIndex("maxdt"));

               int diffDays = 0;
               int docCount = 0;
               if (maxDt != 0) {
                  c = Calendar.getInstance(TimeZone.getDefault());
                  c.setTimeInMillis(maxDt * 1000);
                  c.set(Calendar.HOUR_OF_DAY, 0);
                  c.set(Calendar.MINUTE, 0);
                  c.set(Calendar.SECOND, 0);
                  c.set(Calendar.MILLISECOND, 0);

                  d = Calendar.getInstance();
                  e = Calendar.getInstance(TimeZone.getDefault());
                  e.set(Calendar.HOUR_OF_DAY, 0);
                  e.set(Calendar.MINUTE, 0);
                  e.set(Calendar.SECOND, 0);
                  e.set(Calendar.MILLISECOND, 0);

                  // Whole days between midnight of the oldest debt date and midnight today, both
                  // in the default time zone. For example, a debt dated three days ago at 15:00
                  // gives 3. The hours are rounded to days, so a daylight-saving hour does not cost a day.
                  diffDays = (int) Math.round((e.getTimeInMillis() - c.getTimeInMillis()) / 1000 / 60 / 60 /
                          24.0);
                  docCount = cursor.getInt(cursor.getColumnIndex("doc"));
               }

               int regnom = 0;
               // Only a registration number of exactly 12 characters sets this flag to 1.
               if (cursor.getString(regnomCol).length() == 12) {
                  regnom = 1;
               }
               // Both branches add the same row; only the search branch also shows the
               // office-search button. The itrdays + fstdays sum ranges from 0 to 2.
               if (filter.equals("")) {
                  aList.add(new ListData(cursor.getString(nameCol), cursor.getString(sidCol), cursor.getString(addressCol), cursor.getString(sidCol), cursor.getInt(cursor.getColumnIndex("day")), cursor.getInt(cursor.getColumnIndex("docum")), diffDays, docCount, cursor.getInt(groupCol), 0, (cursor.getInt(cursor.getColumnIndex("itrdays")) + cursor.getInt(cursor.getColumnIndex("fstdays"))), cursor.getInt(cursor.getColumnIndex("hide")), regnom, cursor.getString(commentCol), cursor.getLong(lastVizitCol)));
               } else {
                  aList.add(new ListData(cursor.getString(nameCol), cursor.getString(sidCol), cursor.getString(addressCol), cursor.getString(sidCol), cursor.getInt(cursor.getColumnIndex("day")), cursor.getInt(cursor.getColumnIndex("docum")), diffDays, docCount, cursor.getInt(groupCol), 0, (cursor.getInt(cursor.getColumnIndex("itrdays")) + cursor.getInt(cursor.getColumnIndex("fstdays"))), cursor.getInt(cursor.getColumnIndex("hide")), regnom, cursor.getString(commentCol), cursor.getLong(lastVizitCol)));
                  butFindRetailsOnOffice.setVisibility(View.VISIBLE);
               }
            }
         } while (cursor.moveToNext());
      } else {
         // An empty result offers the office search only for filters longer than three characters.
         // A two- or three-character search that finds nothing shows no prompt and no button.
         if (filter.length() > 3) {
            // Ничего не найдено - предлагаем искать в офисе
            removeDialog(1);
            showDialog(1);
         }
      }
      cursor.close();
   }

   /**
    * On a worker thread, calls the findclients SOAP method with the device id and the name text.
    * Non-group entries (isgroup "0") are collected, and the list, possibly empty, is posted as
    * message 0. A JSON error means no message is sent.
    */
   private void findOnOffice(String sFind) {
      final String FIND = sFind;
      new Thread(new Runnable() {
         @Override
         public void run() {
            NetInfo netInfo = new NetInfo();
            String resp = "";
            String[] connectParams = netInfo.getWSAddress(cont);
            String NAMESPACE = "http://mt.mobit.kz";
            String URL = connectParams[0];
            String METHOD_NAME = "findclients";
            String SOAP_ACTION = URL + "#mobit:" + METHOD_NAME.toLowerCase();
            HttpTransportSE ht = new ExService.HttpTransportBasicAuthSE(connectParams[3],
                    connectParams[4], connectParams[5]);
            ht.debug = true;
            SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo multpr = new PropertyInfo();
            multpr.setName("swid");
            multpr.setValue(MainActivity.devID);
            soapObject.addProperty(multpr);

            multpr = new PropertyInfo();
            multpr.setName("name");
            multpr.setValue(FIND);
            soapObject.addProperty(multpr);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.setOutputSoapObject(soapObject);
            try {
               ht.call(SOAP_ACTION, envelope);
            } catch (HttpResponseException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            } catch (XmlPullParserException e) {
               e.printStackTrace();
            }
            try {
               resp = String.valueOf(envelope.getResponse());
            } catch (SoapFault e) {
               e.printStackTrace();
            }

            // Формируем массив для вывода
            List<RetailData> mainInfo = new ArrayList<RetailData>();
            RetailData comInfo;
            JSONObject mainObject;
            try {
               mainObject = new JSONObject(resp);

               if (!mainObject.isNull("clients")) {
                  JSONArray jArray;
                  jArray = mainObject.getJSONArray("clients");

                  for (int i = 0; i < jArray.length(); i++) {
                     JSONObject cliens = jArray.getJSONObject(i);
                     String id = cliens.getString("uuid");
                     String name = cliens.getString("name");
                     String address = cliens.getString("address");
                     String parentuuid = cliens.getString("parentuuid");
                     String isgroup = cliens.getString("isgroup");
                     String deleted = cliens.getString("deleted");
                     String regnom = cliens.getString("regnom");

                     // isgroup is compared as a string, so only the exact value "0" is kept.
                     if (isgroup.equals("0")) {
                        comInfo = new RetailData(id, name, parentuuid, address, regnom, isgroup, deleted);
                        mainInfo.add(comInfo);
                     }
                  }
               }

               // An empty list is still sent; the handler turns it into the
               // nothing-found-in-office toast.
               Message msg = resultHandler.obtainMessage(0, mainInfo);
               resultHandler.sendMessage(msg);

            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }).start();
   }

   /**
    * Clears the search and returns to the own-route list at the root.
    */
   public void butOnlyMyRatails_Click(View v) {
      filter = "";
      onlyMyRetails = true;
      openGroups.clear();
      openGroups.add(new String[]{"", ""});
      getClients();
      catAdapter.notifyDataSetChanged();
   }

   /**
    * Shows the all-retails tree. openGroups is not reset, so the view stays inside the group that
    * was last opened.
    */
   public void butAllRatails_Click(View v) {
      filter = "";
      onlyMyRetails = false;
      getClients();
      catAdapter.notifyDataSetChanged();
   }

   /**
    * Resets the search state, then asks for the name text. Both buttons reload the list, so the
    * screen always matches the new filter.
    */
   public void butFindRetails_Click(View v) {
      filter = "";
      onlyMyRetails = false;
      AlertDialog.Builder alert = new AlertDialog.Builder(this);

      alert.setTitle(getString(R.string.clientsactivityPoiskKlienta));
      alert.setMessage(getString(R.string.clientsactivityVveditenaimenovaniye));

      // Set an EditText view to get user input
      final EditText input = new EditText(this);
      alert.setView(input);

      alert.setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            // Input shorter than two characters, after trimming, is dropped with a toast. The
            // reload then shows the own-route list.
            filter = input.getText().toString().trim().toLowerCase();
            if (filter.length() < 2) {
               filter = "";
               Toast.makeText(cont, getString(R.string.clientsactivityVvediteminimumdvasym),
                       Toast.LENGTH_SHORT).show();
            }
            openGroups.clear();
            openGroups.add(new String[]{"", ""});
            // onlyMyRetails has no effect while filter is set, but it decides which list comes
            // back when the search is later cleared.
            onlyMyRetails = true;
            getClients();
            catAdapter.notifyDataSetChanged();
         }
      });

      alert.setNegativeButton(getString(R.string.textCancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            filter = "";
            onlyMyRetails = true;
            openGroups.clear();
            openGroups.add(new String[]{"", ""});
            getClients();
            catAdapter.notifyDataSetChanged();
            // Canceled.
         }
      });

      alert.show();

   }


   @Override
   protected void onResume() {

      super.onResume();
   }

   /**
    * Starts GPS and network updates on the shared listener, at most every 10 s or 10 m. It resets
    * gpsCounter so two new fixes are collected before stopping.
    */
   public void updateGeo() {
      if (MainActivity.posEnable == 0 ||
              MainActivity.posEnable == 2) {

         boolean permitted = true;
         // The check fails only when both fine and coarse location are denied on API 23 and above;
         // holding either one is enough.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED) {
            permitted = false;
         }

         if (permitted) {
            gpsCounter = 0;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
         }
      }

   }

   private boolean checkEnabled() {
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
              || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
   }

   /**
    * Copies the fix into MainActivity's shared position fields. GPS and network fixes are stored
    * the same way, including posType "S", and the NMEA string uses the last reported provider
    * status.
    */
   private void showLocation(Location location) {
      if (location == null)
         return;
      if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {

         MainActivity.posType = "S";
         MainActivity.posLatitude = location.getLatitude();
         MainActivity.posLongitude = location.getLongitude();
         MainActivity.posSpeed = location.getSpeed();
         MainActivity.posTime = location.getTime();
         MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
         MainActivity.posActual = new DateBuilder().getNow();
      } else if (location.getProvider().equals(
              LocationManager.NETWORK_PROVIDER)) {
         MainActivity.posType = "S";
         MainActivity.posLatitude = location.getLatitude();
         MainActivity.posLongitude = location.getLongitude();
         MainActivity.posSpeed = location.getSpeed();
         MainActivity.posTime = location.getTime();
         MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
         MainActivity.posActual = new DateBuilder().getNow();
      }

      // После второй полученной позиции отключаем обновления
      gpsCounter++;
      // GPS and network share this counter, so any two fixes, from one provider or both, remove
      // the updates.
      if (gpsCounter > 1) {
         boolean permitted = true;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED) {
            permitted = false;
         }

         if (permitted) {
            locationManager.removeUpdates(locationListener);
         }
      }
   }

   /**
    * One listener serves both providers, so updates for both can be removed with a single
    * removeUpdates call.
    */
   private LocationListener locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
         showLocation(location);
      }

      @Override
      public void onProviderDisabled(String provider) {
      }

      @Override
      public void onProviderEnabled(String provider) {

         boolean permitted = true;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED) {
            permitted = false;
         }

         if (permitted) {
            // When a provider becomes available, its last known fix is used at once; showLocation
            // ignores null.
            showLocation(locationManager.getLastKnownLocation(provider));
         }
      }

      @Override
      public void onStatusChanged(String provider, int status,
                                  Bundle extras) {
         // The status of either provider overwrites the same shared field, which showLocation
         // passes into the NMEA conversion.
         if (provider.equals(LocationManager.GPS_PROVIDER)) {

            MainActivity.posStatus = status;

         } else if (provider
                 .equals(LocationManager.NETWORK_PROVIDER)) {
            MainActivity.posStatus = status;
         }
      }
   };


   @Override
   protected void onPause() {
      super.onPause();
      if (MainActivity.posEnable == 0 ||
              MainActivity.posEnable == 2) {
         boolean permitted = true;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                         PackageManager.PERMISSION_GRANTED) {
            permitted = false;
         }

         if (permitted) {
         }
      }
   }


}
