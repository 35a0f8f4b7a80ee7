/*
 * Builds a settings screen entirely in code: order-entry display options, a reference-data check,
 * license details, connection settings, and an about section with database tools. License
 * activation and release go through a SOAP web service that is called on background threads. Each
 * reply is posted to messageHandler with a numeric code and handled on the UI thread, which
 * updates the stored license fields and then calls sayInfo to refresh the summaries. Connection
 * settings can be exported to a QR code and imported from one through external scan and encode
 * activities, whose results return to onActivityResult under request codes 0, 1 or 2.
 */
package com.priritix.mobitrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Extends the deprecated PreferenceActivity, so the preference tree is assembled at runtime
 * instead of inflated, and the confirmation dialog uses the managed showDialog and onCreateDialog
 * mechanism.
 */
public class nastroikiActivity extends
        PreferenceActivity
{
    SharedPreferences 		mSettings;
    /**
     * Assigned only at the end of onCreate and bound to the main thread's Looper there. Worker
     * threads started by callWS and cl post their results through it, so neither may run before
     * onCreate has returned.
     */
    Handler 				messageHandler;
  /**
   * The five connection editors are enabled and disabled together, both by the manual-settings
   * checkbox listener and by sayInfo. Their summaries are rewritten by their own change listeners
   * and again by sayInfo.
   */
  EditTextPreference		ftpaddr, ftpport, ftpdata, ftpuser, ftppasswd;
    /**
     * Kept as fields because sayInfo rewrites them after construction. pref0 is the activate or
     * release action, pref4, pref5, pref6 and pref3 show license number, organization, activation
     * date and day count, and pref8 and pref9 trigger export and import.
     */
    public Preference 		pref0,
            pref3,
            pref4,
            pref5,
            pref6,
            pref8,  pref9;
    public String 	        	devid;
    /**
     * Set to the activity itself so anonymous listeners and worker threads can pass it wherever a
     * Context is needed.
     */
    public Context 				cont;
    public ArrayList<nastroikiData> 	nsList;
    public nastroikiCatalogAdapter 		catAdapter;

    /**
     * Handles the buttons of dialog 0. The negative button does nothing beyond closing the dialog.
     * The positive button starts the unregistration call with flag 0, so the reply is processed by
     * case 0 of messageHandler.
     */
    DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case Dialog.BUTTON_NEGATIVE:
                    break;
                case Dialog.BUTTON_POSITIVE:
                    try
                    {
                        // callWS only starts a thread, so this catch covers just the declared
                        // throws clause; network failures arrive later as an "Error" message
                        // instead.
                        callWS(0, MainActivity.MACWIFI, MainActivity.IMEI, "unregistration");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be assigned before the tree is built, because the showarticle and showbarcode
        // checkboxes read their initial state through cont a few lines below.
        cont = this;

            PreferenceScreen 	screen = getPreferenceManager().createPreferenceScreen(this);
            setPreferenceScreen(screen);

            {

                PreferenceCategory catNegSet = new PreferenceCategory(this);
                catNegSet.setKey("viewzakazsettingscateg");
                catNegSet.setTitle(R.string.nastrvvodzakazov);
                screen.addPreference(catNegSet);

                {

                    // The checkbox's own key is persisted by the framework, but the listener also
                    // copies the value into a static flag on MainActivity and into a separate
                    // system parameter that is used to restore the check state.
                    CheckBoxPreference showArticle = new CheckBoxPreference(this);
                    showArticle.setKey("showarticle");
                    showArticle.setTitle(R.string.nastrartikul);
                    showArticle.setSummary(R.string.nastrartikul2);
                    showArticle.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            // Returning true after updating the static flag and the stored
                            // parameter lets the checkbox accept and persist the new state;
                            // returning false would reject the click.
                            MainActivity.showArt = (Boolean) newValue;
                            new MTUtils().setSystemParameter(cont, "showart", (Boolean) newValue);
                            return true;
                        }
                    });

                    catNegSet.addPreference(showArticle);
                    // Initial state comes from the "showart" system parameter rather than from the
                    // preference key; a programmatic setChecked does not invoke the change
                    // listener, so nothing is written back here.
                    showArticle.setChecked(new MTUtils().getSystemParameterBoolean(cont, "showart"));

                    CheckBoxPreference showBarcode = new CheckBoxPreference(this);
                    showBarcode.setKey("showbarcode");
                    showBarcode.setTitle(R.string.nastrshtrikhkod);
                    showBarcode.setSummary(R.string.nastrshtrikhkod2);
                    showBarcode.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            // Same pattern as the article checkbox: static flag on MainActivity
                            // first, then the "showbar" system parameter, then accept the change.
                            MainActivity.showBar = (Boolean) newValue;
                            new MTUtils().setSystemParameter(cont, "showbar", (Boolean) newValue);
                            return true;
                        }
                    });

                    catNegSet.addPreference(showBarcode);
                    showBarcode.setChecked(new MTUtils().getSystemParameterBoolean(cont, "showbar"));

                    // Display labels and stored values come from two parallel resource arrays, so
                    // the arrays must stay the same length and order. The summary is a fixed
                    // string and does not reflect the chosen entry.
                    ListPreference listDeeps = new ListPreference(this);
                    listDeeps.setKey("zakazolddeep");
                    listDeeps.setTitle(R.string.nastrkhraneniye);
                    listDeeps.setSummary(getString(R.string.nastrkhraneniye2));
                    listDeeps.setEntries(R.array.entries);
                    listDeeps.setEntryValues(R.array.entry_values);
                    catNegSet.addPreference(listDeeps);
                }
            }
            {
                PreferenceCategory catNegSet2 = new PreferenceCategory(this);
                catNegSet2.setKey("viewzakazsettingscateg2");
                catNegSet2.setTitle(R.string.spravochniki);
                screen.addPreference(catNegSet2);

                {
                    // Has no listener; its value is only persisted under its key for other code to
                    // read.
                    CheckBoxPreference chBoxIn = new CheckBoxPreference(this);
                    chBoxIn.setKey("showbadiin");
                    chBoxIn.setTitle(R.string.kontroliinbin);
                    chBoxIn.setSummary(R.string.kontroliinbin2);
                    catNegSet2.addPreference(chBoxIn);
                }
            }

            {

                // Created as a nested screen, so its entries open on a separate page when the row
                // is tapped.
                PreferenceScreen screenLic = getPreferenceManager().createPreferenceScreen(this);
                screenLic.setKey("viewlicensesettings");
                screenLic.setTitle(R.string.nastrlicenziya);

                pref0 = new Preference(this);
                pref0.setKey("license");
                pref0.setTitle(R.string.nastractivirovatlicenziyu);
                pref0.setOnPreferenceClickListener(new OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // With a valid license the tap offers to release it through dialog 0;
                        // without one it launches an external QR scanner with request code 0,
                        // whose result onActivityResult hands to RegLic.
                        if (new LicControl().checkLicense(cont))
                        {
                            // removeDialog discards the cached managed dialog so that
                            // onCreateDialog builds a fresh one on every tap.
                            removeDialog(0);
                            showDialog(0);
                        }
                        else
                        {
                            try
                            {
                                Intent intent = new Intent("la.droid.qr.scan");
                                intent.putExtra("la.droid.qr.complete", true);
                                // Throws ActivityNotFoundException when no installed app handles
                                // the scan action, which the catch below reports with a toast.
                                startActivityForResult(intent, 0);
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(cont, getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
                            }
                        }
                        // Returning false leaves the click unconsumed so any default preference
                        // handling still runs.
                        return false;
                    }

                });
                screenLic.addPreference(pref0);

                pref4 = new Preference(this);
                pref4.setKey("license");
                pref4.setTitle(R.string.nastrnomerlicenzii);
                // Initial summaries for the license rows; sayInfo at the end of onCreate replaces
                // them with placeholders or formatted values.
                pref4.setSummary("" + new MyPreferences().getString(cont, "license"));
                screenLic.addPreference(pref4);

                pref5 = new Preference(this);
                pref5.setKey("licdaycount");
                pref5.setTitle(R.string.nastrorganizaciya);
                pref5.setSummary("" + new MyPreferences().getString(cont, "licorganization"));
                screenLic.addPreference(pref5);

                pref6 = new Preference(this);
                pref6.setKey("licdaycount");
                pref6.setTitle(R.string.nastrdataaktivacii);
                // Raw stored number; sayInfo later formats it through DateBuilder or shows a
                // dashed placeholder when it is 0.
                pref6.setSummary("" + new MyPreferences().getLong(cont, "licactivated"));
                screenLic.addPreference(pref6);

                pref3 = new Preference(this);
                pref3.setKey("licdaycount");
                pref3.setTitle(R.string.nastrlicdn);
                pref3.setSummary("" + new MyPreferences().getInt(cont, "licdaycount"));
                screenLic.addPreference(pref3);

                screen.addPreference(screenLic);
            }

            {
                PreferenceScreen screenFtp = getPreferenceManager().createPreferenceScreen(this);
                screenFtp.setKey("ftpsettings");
                screenFtp.setTitle(R.string.nastrparametry);

                {
                    CheckBoxPreference cbManual = new CheckBoxPreference(this);
                    cbManual.setKey("inetsettingsmanual");
                    cbManual.setTitle(R.string.nastrruchnayanastroyka);
                    cbManual.setSummary(R.string.nastrruchnayanastroyka2);
                    cbManual.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            // Keep this block in step with sayInfo, which applies the same enable
                            // flag from storage; the listener covers live toggling and sayInfo
                            // covers the initial state.
                            boolean manualCheck = (Boolean) newValue;
                            ftpaddr.setEnabled(manualCheck);
                            ftpport.setEnabled(manualCheck);
                            ftpdata.setEnabled(manualCheck);
                            ftpuser.setEnabled(manualCheck);
                            ftppasswd.setEnabled(manualCheck);
                            pref8.setEnabled(manualCheck);
                            pref9.setEnabled(manualCheck);
                            return true;
                        }
                    });
                    screenFtp.addPreference(cbManual);
                }

                {
                    ftpaddr = new EditTextPreference(cont);
                    ftpaddr.setKey("inetserver0");
                    ftpaddr.setTitle(R.string.nastrserver);
                    // Shows the stored server between angle brackets. The listener updates the
                    // summary with the new value before it is saved, and returning true lets it be
                    // saved.
                    ftpaddr.setSummary("<" + new MyPreferences().getString(cont, "inetserver0") + ">");
                    ftpaddr.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            ftpaddr.setSummary("<" + newValue + ">");

                            return true;
                        }
                    });
                    screenFtp.addPreference(ftpaddr);
                }

                {
                    ftpport = new EditTextPreference(cont);
                    ftpport.setKey("inetport");
                    ftpport.setTitle(R.string.nastrport);
                    // Restricts the keyboard to digits only; the value is still saved and read
                    // back as a string.
                    ftpport.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                    ftpport.setSummary("<" + new MyPreferences().getString(cont, "inetport") + ">");
                    ftpport.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            // For example, entering 8080 changes the summary to "<8080>".
                            ftpport.setSummary("<" + newValue + ">");

                            return true;
                        }
                    });
                    screenFtp.addPreference(ftpport);
                }

                {
                    ftpdata = new EditTextPreference(cont);
                    ftpdata.setKey("inetdata");
                    ftpdata.setTitle(R.string.nastrwebservice);
                    ftpdata.setSummary("<" + new MyPreferences().getString(cont, "inetdata") + ">");
                    ftpdata.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            ftpdata.setSummary("<" + newValue + ">");

                            return true;
                        }
                    });
                    screenFtp.addPreference(ftpdata);
                }

                {
                    ftpuser = new EditTextPreference(cont);
                    ftpuser.setKey("inetuser");
                    ftpuser.setTitle(R.string.nastrlogin);
                    ftpuser.setSummary("<" + new MyPreferences().getString(cont, "inetuser") + ">");
                    ftpuser.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            ftpuser.setSummary("<" + newValue + ">");

                            return true;
                        }
                    });
                    screenFtp.addPreference(ftpuser);
                }

                {
                    ftppasswd = new EditTextPreference(cont);
                    ftppasswd.setKey("inetpasswd");
                    ftppasswd.setTitle(R.string.nastrparol);
                    // Masks the typed password. No summary is set, so the value is never displayed
                    // on screen.
                    ftppasswd.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    screenFtp.addPreference(ftppasswd);
                }

                {
                    // Has no key, so nothing is persisted for this row; it only triggers the
                    // export.
                    pref8 = new Preference(this);
                    pref8.setTitle(R.string.nastrexport);
                    pref8.setSummary("");
                    pref8.setOnPreferenceClickListener(new OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            // expSet checks the license first, then builds the QR payload from the
                            // stored connection values.
                            expSet();
                            return false;
                        }
                    });
                    screenFtp.addPreference(pref8);
                }

                {
                    pref9 = new Preference(this);
                    pref9.setTitle(R.string.nastrimport);
                    pref9.setSummary("");
                    pref9.setOnPreferenceClickListener(new OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            // impSet checks the license first, then starts the scanner with
                            // request code 1.
                            impSet();
                            return false;
                        }
                    });
                    screenFtp.addPreference(pref9);
                }


                screen.addPreference(screenFtp);
            }


            {
                PreferenceScreen 	screenAbout = getPreferenceManager().createPreferenceScreen(this);
                screenAbout.setKey("viewaboutsettings");
                screenAbout.setTitle(R.string.nastroprogramme);

                {
                    // The rows in this section only display stored values and have no listeners.
                    Preference prefIDentify = new Preference(this);
                    prefIDentify.setKey("id");
                    prefIDentify.setTitle("ID");
                    prefIDentify.setSummary(new MyPreferences().getString(cont, "id"));
                    screenAbout.addPreference(prefIDentify);
                }

                {
                    Preference prefSWVersion = new Preference(this);
                    prefSWVersion.setKey("swverinsrv");
                    prefSWVersion.setTitle(R.string.nastrversiya);
                    prefSWVersion.setSummary("" + new MyPreferences().getInt(cont, "swverinsrv"));
                    screenAbout.addPreference(prefSWVersion);
                }

                {
                    Preference prefGPSavail = new Preference(this);
                    prefGPSavail.setKey("gpsok");
                    prefGPSavail.setTitle("Функции GPS");
                    // Defaults to 0 when nothing is stored. Only the value 1 selects the first
                    // label; 0 or any other value selects the second.
                    int gpsAvail = new MyPreferences().getInt(cont, "gpsok", 0);
                    prefGPSavail.setSummary((gpsAvail == 1 ? "Не поддерживаются" : "Поддерживаются"));
                    screenAbout.addPreference(prefGPSavail);
                }

                {
                    Preference prefDB = new Preference(this);
                    // Nested inside the about screen so the database tools open on their own page.
                    PreferenceScreen 	screenDB = getPreferenceManager().createPreferenceScreen(this);
                    screenDB.setKey("viewdatabase");
                    screenDB.setTitle(R.string.nastrbazadannykh);

                    {
                        prefDB.setTitle(R.string.nastprosmotrtablic);
                        prefDB.setSummary("");
                        prefDB.setOnPreferenceClickListener(new OnPreferenceClickListener()
                        {
                            @Override
                            public boolean onPreferenceClick(Preference preference)
                            {
                                // Opens the table viewer activity inside this app.
                                Intent dbViewIntent = new Intent(cont, DBViewer.class);
                                startActivity(dbViewIntent);
                                return false;
                            }
                        });
                        screenDB.addPreference(prefDB);

                        Preference prefDBVacuum = new Preference(this);
                        prefDBVacuum.setTitle(R.string.nastrszhatiyetablic);
                        prefDBVacuum.setSummary("");
                        prefDBVacuum.setOnPreferenceClickListener(new OnPreferenceClickListener()
                        {
                            @Override
                            public boolean onPreferenceClick(Preference preference)
                            {
                                // Sends "VACUUM;" as the selection text of a query on the
                                // MainActivity raw-query URI. The cursor is closed immediately
                                // because no rows are needed, only the statement's side effect.
                                android.content.ContentResolver cr = cont.getContentResolver();
                                android.net.Uri uri = MainActivity.URIrawquery;
                                String query = "VACUUM;";
                                android.database.Cursor cc = cr.query(uri, null, query, null, null);
                                cc.close();
                                return false;
                            }
                        });
                        screenDB.addPreference(prefDBVacuum);
                    }

                    screenAbout.addPreference(screenDB);
                }
                screen.addPreference(screenAbout);
            }

        // Must run after every preference field above exists, since it dereferences them. It
        // overwrites the initial summaries with placeholders or formatted values.
        sayInfo();

        // Created on the main thread, so handleMessage runs there and can safely touch
        // preferences. Message codes: 0 for registration or unregistration replies, 2 for a
        // license-data reply, 3 for the refresh request posted by cl.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                String tResponse;

                switch (msg.what)
                {
                    // Expects a reply shaped like {"licreg":{"status":"0"}}, with status parsed
                    // from a string. Status 0 re-checks the license and then runs cl to refresh in
                    // the background, status 2 is ignored, and any other status shows the raw
                    // reply. A plain "Error" reply fails to parse and is only printed.
                    case 0:
                        tResponse = (String) msg.obj;
                        try
                        {
                            JSONObject jsonObject = new JSONObject(tResponse);
                            if (!jsonObject.isNull("licreg"))
                            {
                                JSONObject jsonobj = jsonObject.getJSONObject("licreg");
                                if (!jsonobj.isNull("status"))
                                {
                                    String licStatus = jsonobj.getString("status");
                                    int licStatusNumber = Integer.parseInt(licStatus);
                                    switch (licStatusNumber)
                                    {
                                        // getLicInfo checks synchronously on this thread; cl then
                                        // repeats the check on a worker thread and posts code 3 so
                                        // sayInfo redraws with the updated values.
                                        case 0:
                                            getLicInfo();
                                            cl();
                                            break;
                                        case 2:
                                            break;
                                        default:
                                            sa(tResponse);
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Status 1 clears the stored license number, activation date and organization.
                    // Status 2 stores the returned license, activation date and organization. Any
                    // other status shows the raw reply.
                    case 2:
                        tResponse = (String) msg.obj;
                        try
                        {
                            JSONObject jsonObject = new JSONObject(tResponse);
                            if (!jsonObject.isNull("licreg"))
                            {
                                JSONObject jsonobj = jsonObject.getJSONObject("licreg");
                                if (!jsonobj.isNull("status"))
                                {
                                    String licStatus = jsonobj.getString("status");
                                    int licStatusNumber = Integer.parseInt(licStatus);
                                    switch (licStatusNumber)
                                    {
                                        case 1:
                                            new MyPreferences().setString(cont, "license", "");
                                            // Zeroing the activation date is what makes sayInfo
                                            // show the "--.--.----" placeholder.
                                            new MyPreferences().setLong(cont, "licactivated", 0L);
                                            new MyPreferences().setString(cont, "licorganization", "");
                                            sayInfo();
                                            break;
                                        case 2:
                                            // The license id and organization are trimmed before
                                            // storage; the date string is converted to a long by
                                            // DateBuilder and formatted back for display by
                                            // sayInfo.
                                            String licid = jsonobj.getString("licid").trim();
                                            String liccdate = jsonobj.getString("licdate");
                                            String licOrganization = jsonobj.getString("licorganization").trim();
                                            long newLicActivated = new DateBuilder().stringToLong(liccdate);
                                            new MyPreferences().setString(cont, "license", licid);
                                            new MyPreferences().setLong(cont, "licactivated", newLicActivated);
                                            new MyPreferences().setString(cont, "licorganization", licOrganization);
                                            // Shows the stored values, with the date as its raw
                                            // long value, before sayInfo refreshes the rows.
                                            sa(licid + "\n" + newLicActivated + "\n" + licOrganization);
                                            sayInfo();
                                            break;
                                        default:
                                            sa(tResponse);
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Posted by cl once its background license check has finished.
                    case 3:
                        sayInfo();
                        break;
                }
            }
        };

    }

    /**
     * Id 0 builds the release confirmation, and both buttons share myClickListenerVp, which
     * branches on the button constant. setCancelable(false) blocks the back key, so the user has
     * to pick a button. Any other id yields an empty dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            case 0:
                builder.setTitle(R.string.nastrosvobozhdeniyelicenzii);
                builder.setMessage(R.string.nastrosvobozhdeniye2).setCancelable(false);
                builder.setIcon(android.R.drawable.ic_dialog_info);

                builder.setPositiveButton(getString(R.string.textYes), myClickListenerVp);
                builder.setNegativeButton(getString(R.string.textNo), myClickListenerVp);

                dialog = builder.create();

                break;

            default:
                dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Builds a SOAP 1.1 request whose method name is _com and whose properties are mac, imei and
     * license. The endpoint URL, namespace and action prefix come from string resources, and the
     * action is the prefix with _com appended. Work runs on a new thread, and exactly one message,
     * either the reply text or "Error", reaches messageHandler with what set to _flag.
     */
    public void callWS(final int _flag, final String _MAC, final String _IMEI, final String _regcod, final String _com) throws Exception
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String NAMESPACE = getString(R.string.licservnamespase);
                    String URL = getString(R.string.licservurl);
                    String SOAP_ACTION = getString(R.string.licservaction) + _com;
                    String method_name = "" + _com;

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                    // In ksoap2 this flag makes the transport keep dumps of the request and
                    // response.
                    androidHttpTransport.debug = true;
                    SoapObject request = new SoapObject(NAMESPACE, method_name);

                    PropertyInfo paramName = new PropertyInfo();
                    paramName.setName("mac");
                    paramName.setValue(_MAC);
                    request.addProperty(paramName);

                    PropertyInfo paramName2 = new PropertyInfo();
                    paramName2.setName("imei");
                    paramName2.setValue(_IMEI);
                    request.addProperty(paramName2);

                    PropertyInfo paramName3 = new PropertyInfo();
                    paramName3.setName("license");
                    paramName3.setValue(_regcod);
                    request.addProperty(paramName3);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // In ksoap2 this leaves type attributes off the serialized properties, so each
                    // value is sent as plain text.
                    envelope.implicitTypes = true;
                    envelope.setOutputSoapObject(request);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    // The response object's text form is what the handler later parses as JSON.
                    Object response = envelope.getResponse();
                    String tResponse = response.toString();
                    Message msg = messageHandler.obtainMessage(_flag, tResponse);
                    messageHandler.sendMessage(msg);
                }
                catch (Exception e)
                {
                    // Any failure, whether network, SOAP fault or null response, still produces
                    // one message with the same flag, so the handler always gets a reply.
                    Message msg = messageHandler.obtainMessage(_flag, "Error");
                    messageHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same request as the five-argument overload but without the license property; the release
     * dialog uses it for unregistration.
     */
    public void callWS(final int _flag, final String _MAC, final String _IMEI, final String _com) throws Exception
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String NAMESPACE = getString(R.string.licservnamespase);
                    String URL = getString(R.string.licservurl);
                    String SOAP_ACTION = getString(R.string.licservaction) + _com;
                    String method_name = "" + _com;

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                    androidHttpTransport.debug = true;
                    SoapObject request = new SoapObject(NAMESPACE, method_name);

                    PropertyInfo paramName = new PropertyInfo();
                    paramName.setName("mac");
                    paramName.setValue(_MAC);
                    request.addProperty(paramName);

                    PropertyInfo paramName2 = new PropertyInfo();
                    paramName2.setName("imei");
                    paramName2.setValue(_IMEI);
                    request.addProperty(paramName2);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.implicitTypes = true;
                    envelope.setOutputSoapObject(request);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    Object response = envelope.getResponse();
                    String tResponse = response.toString();
                    Message msg = messageHandler.obtainMessage(_flag, tResponse);
                    messageHandler.sendMessage(msg);
                }
                catch (Exception e)
                {
                    Message msg = messageHandler.obtainMessage(_flag, "Error");
                    messageHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The scanned QR text is sent as the license code to the registration method, with flag 0 so
     * the reply goes to case 0 of the handler.
     */
    private void RegLic(String regcod)
    {
        try
        {
            callWS(0, MainActivity.MACWIFI, MainActivity.IMEI, regcod, "registration");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the license check synchronously on the caller's thread, which is the UI thread when
     * called from messageHandler.
     */
    private void getLicInfo()
    {
        new LicControl().CheckLicense(cont);
    }

    /**
     * Redraws all stored license and connection values, using "" or 0 as defaults for missing
     * keys. For example, when no license is stored, pref0 shows the activate text, pref4 shows the
     * dashed pattern and pref3 shows "--". With a license and a day count of 30, pref0 shows the
     * release text and pref3 shows "30".
     */
    private void sayInfo()
    {
        String 	licNumber 	= new MyPreferences().getString(this, "license", "");
        String 	licOrganization  = new MyPreferences().getString(this, "licorganization", "");

        long 	licReactivated 	= new MyPreferences().getLong(this, "licactivated", 	0);
        int 	licDayCount 	= new MyPreferences().getInt(this, "licdaycount", 		0);
        // Applies the stored manual flag so the editors start in the same enabled state the
        // checkbox listener would give them.
        Boolean manualCheck  = new MyPreferences().getBoolean(cont, "inetsettingsmanual", 				false);
        ftpaddr.setEnabled(manualCheck);
        ftpport.setEnabled(manualCheck);
        ftpdata.setEnabled(manualCheck);
        ftpuser.setEnabled(manualCheck);
        ftppasswd.setEnabled(manualCheck);
        pref8.setEnabled(manualCheck);
        pref9.setEnabled(manualCheck);

        if (licNumber.isEmpty())
        {
            pref4.setSummary("-------- ---- ---- ---- ------------");
            pref0.setTitle(R.string.nastraktivirovatlicenziyu);
            pref0.setSummary(R.string.nastraktivirovatlicenziyu2);
            pref3.setSummary("--");
        }
        else
        {
            pref4.setSummary(licNumber);
            pref0.setTitle(R.string.nastrosvoboditlicanziyu);
            pref0.setSummary(R.string.nastrosvoboditlicanziyu2);
            pref3.setSummary(""+licDayCount);
        }

        if (licOrganization.isEmpty())	{pref5.setSummary("---------------");}
        else 							{pref5.setSummary(licOrganization);}

        DateBuilder df = new DateBuilder();
        // An activation date of 0 means no activation is stored, for example after a status 1
        // reply cleared it.
        if (licReactivated==0) 	{pref6.setSummary("--.--.----"); }
        else                    {pref6.setSummary(df.getReadable(licReactivated));}

        String ftpaddrv			= new MyPreferences().getString(this, "inetserver0", "");
        String ftpportv			= new MyPreferences().getString(this, "inetport", "");
        String ftpdatav			= new MyPreferences().getString(this, "inetdata", "");
        String ftpuserv			= new MyPreferences().getString(this, "inetuser", "");
        String ftppasswdv		= new MyPreferences().getString(this, "inetpasswd", "");
        Boolean licinetsettingsmanual = new MyPreferences().getBoolean(cont, "inetsettingsmanual", 			false);

        // Empty values show "<>", while stored values are shown without brackets, unlike the
        // change listeners, which wrap new values in brackets.
        if (ftpaddrv.isEmpty())			{ftpaddr.setSummary("<>");}
        else			                {ftpaddr.setSummary(ftpaddrv);}

        if (ftpportv.isEmpty())			{ftpport.setSummary("<>");}
        else			                {ftpport.setSummary(ftpportv);}

        if (ftpdatav.isEmpty())			{ftpdata.setSummary("<>");}
        else			                {ftpdata.setSummary(ftpdatav);}

        if (ftpuserv.isEmpty())			{ftpuser.setSummary("<>");}
        else			                {ftpuser.setSummary(ftpuserv);}

    }

    /**
     * Runs the license check off the UI thread and then posts code 3, which calls sayInfo on the
     * main thread to show the refreshed values.
     */
    public void cl()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                new LicControl().CheckLicense(cont);
                Message msg = messageHandler.obtainMessage(3, "");
                messageHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Shows the given text as a long toast; used for raw service replies and license results.
     */
    public void sa(String tResponse)
    {
        Toast.makeText(this, tResponse, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A null intent, as when the user cancels the external activity, ends processing with no
        // change.
        if(intent == null)
            return;
        switch(requestCode)
        {
            case 0:
                // Request code 0 comes from the license scan: the scanned text is sent for
                // registration.
                String contents = intent.getExtras().getString("la.droid.qr.result");
                RegLic(contents);
                break;
            case 1:
                String QRcodeString = intent.getExtras().getString("la.droid.qr.result");

                try
                {
                    JSONObject jsonObject = new JSONObject(QRcodeString);

                    // The payload must contain an ID equal to the same marker that expSet writes;
                    // otherwise an error toast appears and nothing is stored.
                    if ((jsonObject.isNull("ID")) || (!jsonObject.getString("ID").equals("MobiTRADE")))
                    {
                        Toast.makeText(cont, R.string.nastrkodnekorrekten, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Each key is optional: only keys present in the payload overwrite stored
                    // values, and missing ones keep their previous settings. The keys match those
                    // written by expSet, so an exported code restores all five values.
                    if (!jsonObject.isNull("URL")) 		{new MyPreferences().setString(	cont, "inetserver0", 			jsonObject.getString("URL"));}
                    if (!jsonObject.isNull("PORT")) 	{new MyPreferences().setString(	cont, "inetport", 				jsonObject.getString("PORT"));}
                    if (!jsonObject.isNull("SERVICE")) 	{new MyPreferences().setString(	cont, "inetdata", 				jsonObject.getString("SERVICE"));}
                    if (!jsonObject.isNull("USER")) 	{new MyPreferences().setString(	cont, "inetuser", 				jsonObject.getString("USER"));}
                    if (!jsonObject.isNull("PASSWD")) 	{new MyPreferences().setString(	cont, "inetpasswd", 			jsonObject.getString("PASSWD"));}

                    sayInfo();
                }
                catch (Exception e)
                {
                    Toast.makeText(cont, R.string.nastrkodnekorrekten, Toast.LENGTH_LONG).show();
                }

                break;
            case 2:
                // Request code 2 comes from the encode activity: its returned string is parsed as
                // a URI and opened with a view intent.
                Uri uri = Uri.parse(intent.getExtras().getString("la.droid.qr.result"));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
                break;
        }
    }

    /**
     * Requires a valid license. Packs the marker ID and the five stored connection values into
     * JSON, then asks an external encoder to render it as a QR code of size 150, with request code
     * 2 for the result.
     */
    public void expSet()
    {
        if (new LicControl().checkLicense(cont))
        {
            String idv = "MobiTRADE";
            MyPreferences preferences = new MyPreferences();
            String ftpaddrv			= preferences.getString(this, "inetserver0", "");
            String ftpportv			= new MyPreferences().getString(this, "inetport", "");
            String ftpdatav			= new MyPreferences().getString(this, "inetdata", "");
            String ftpuserv			= new MyPreferences().getString(this, "inetuser", "");
            String ftppasswdv		= new MyPreferences().getString(this, "inetpasswd", "");
            String QRstring = "";
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("ID", 		idv);
                jsonObject.put("URL", 		ftpaddrv);
                jsonObject.put("PORT", 		ftpportv);
                jsonObject.put("SERVICE", 	ftpdatav);
                jsonObject.put("USER", 		ftpuserv);
                jsonObject.put("PASSWD", 	ftppasswdv);
                // If building the JSON fails, QRstring stays empty and the encoder is still
                // started with that empty text.
                QRstring = jsonObject.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                Intent intent = new Intent("la.droid.qr.encode");
                intent.putExtra("la.droid.qr.code", QRstring);
                intent.putExtra("la.droid.qr.size", 150);
                intent.putExtra("la.droid.qr.image", false);
                startActivityForResult(intent, 2);
            }
            catch (Exception e)
            {
                Toast.makeText(this, getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(cont, R.string.netlic, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires a valid license. Starts the external scanner with request code 1 so the result is
     * parsed as a connection-settings payload.
     */
    public void impSet()
    {
        if (new LicControl().checkLicense(cont))
        {
            try
            {
                Intent intent = new Intent("la.droid.qr.scan");
                intent.putExtra("la.droid.qr.complete", true);
                startActivityForResult(intent, 1);
            }
            catch (Exception e)
            {
                Toast.makeText(this, getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(cont, R.string.netlic, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The static MainActivity.needFinish flag lets another screen close this one the next time it
     * comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MainActivity.needFinish)	{finish();}
    }


}
