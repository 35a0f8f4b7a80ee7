/*
 * Runs data exchange between the app's content-provider tables and a SOAP web service, as an
 * Android started Service. onStartCommand reads a command and its parameters from the intent
 * extras and starts a worker thread for the request. Workers call goToWS, which sends the device
 * id plus at most one named value and hands the JSON reply to parseLineWS, which stores each known
 * section; many tasks then run checkDB, which requests records that other tables reference but
 * that are not yet stored. State shared between these steps lives in instance fields (cfData, the
 * need* flags) and in static fields of MainActivity such as fmode and apiVersion, which a reply
 * can change in the middle of a run. Worker threads report through broadcasts and through the
 * Handler h, whose messages bracket a standard exchange and stop the service.
 */
package com.priritix.mobitrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;
import android.content.ContentValues;
import android.database.Cursor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.concurrent.TimeUnit;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import java.io.FilenameFilter;
import java.io.IOException;
import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;

public class ExService extends Service {

    /**
     * Message codes for h, posted from worker threads. START_READING switches the exchange status
     * on, START_SENDING starts the upload thread, and STOP_SENDING records the exchange time and
     * stops the service. STOP_UPDATE and BAD_PARAMETERS only clear the status and exchange flag
     * and then stop the service.
     */
    private static final int HANDLER_START_READING=1;    // Чтение начато
    private static final int HANDLER_START_SENDING=2;    // Отправка начата
    private static final int HANDLER_STOP_SENDING=3;     // Отправка закончена
    private static final int HANDLER_STOP_UPDATE =4;     // Обновление окончено
    private static final int HANDLER_BAD_PARAMETERS=5;   // Неверные настройки подключения

    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the Looper
     * of the thread running onCreate, which for a Service is the main thread. Worker threads post
     * to it, so status changes and stopSelf run on the main thread rather than on the workers.
     */
    Handler h;

    /**
     * Device id read from the "devid" system parameter, or a fresh random UUID on first run. The
     * goToWS overload with a parameter, callWSIM and confMessage send this value as swid, while
     * the single-argument goToWS sends MainActivity.devID, and parseLineWS compares a reply's swid
     * with MainActivity.devID, not with this field.
     */
    public String devID;
    /**
     * Set to the service itself in onCreate; worker threads use it for preferences, broadcasts and
     * RunExchange calls.
     */
    public Context cont;

    /**
     * Task name from the "command" extra, empty when absent. In mode 0 it selects a branch in
     * onStartCommand; an unknown or empty name reaches the final else, which only reports the task
     * finished.
     */
    public String command;          // Задание на выполнение
    /**
     * Confirmations collected while parseLineWS stores rows; each ConfirmData pairs a section name
     * with a record id. cData turns them into one "cdata" request and clears the list. Because
     * cData runs at the end of every successful parseLineWS call, a nested call (such as the one
     * inside confMessage) flushes whatever the outer reply has collected up to that point.
     */
    public ArrayList<ConfirmData> cfData;
    /**
     * Operator name followed by the numeric operator code in brackets, rebuilt on every start
     * command.
     */
    public String gsmName="";

    /**
     * Exchange variant from the "exMode" extra: 0 runs the named command, 2 and 3 only broadcast a
     * status text, 4 runs a license check followed by STOP_SENDING, and any other value starts
     * nothing.
     */
    public int mode=0;              // Флаг с вариантом обмена
    public int nomZakaza=0;         // Номер заказа для посылки на сервер
    public long expdate=0;
    SharedPreferences mSettings;
    /**
     * Task id from the "taskID" extra (-1 when absent). Each start passes its own copy to
     * RunExchange.setTaskFinished when its task ends, and a later start overwrites this field.
     */
    public int idTs;

    /**
     * Generic task parameters from the "Parameter1" to "Parameter5" extras, overwritten on every
     * start. par4 carries the document id or text that several worker threads send as the request
     * value, through a final local copy taken before the threads start.
     */
    public int par1;
    public int par2;
    public int par3;
    public String par4;
    public String par5;

    public final String PROGRESS_BAR = "com.priritix.mobitrade.PROGRESS_BAR";

    /**
     * Repeat flags. parseLineWS sets them when a reply section carries sizeismax equal to "1";
     * getDataFromOffice clears a flag before its request and repeats the request while each reply
     * sets it again. needUpdateIerarh works differently: insertNomenclature sets it and checkDB
     * then rebuilds the nomgroup tree.
     */
    public boolean needUpdateIerarh=false;      // Иерархия
    public boolean needUpdateClients=false;     // Клиенты
    public boolean needUpdateClientsList=false; // Клиенты на точки
    public boolean needUpdateNomenclature=false;// Номенклатура
    public boolean needUpdatePrices=false;      // Цены
    public boolean needUpdateStocks=false;      // остатки
    public boolean needUpdateSales=false;       // Данные по реализациям
    public boolean needUpdateCash=false;        // Данные по пко
    public boolean needStandardExchange=false;  // Обмен по расписанию

    /**
     * Broadcast actions. INFO_UPDATED carries the status text in the "infostatus" extra,
     * TOAST_UPDATED carries its text in "message", and QUENIED_CHANGED is sent after a task is
     * queued from a confirmation section of a reply.
     */
    public String ACTION_LOAD="com.priritix.mobitrade.ACTION_LOAD";
    public String SAVED_DOCUMENT="com.priritix.mobitrade.SAVED_DOCUMENT";
    public String EXSTATUS_CHANGED="com.priritix.mobitrade.EXSTATUS_CHANGED";
    public String QUENIED_CHANGED="com.priritix.mobitrade.QUENIED_CHANGED2";
    public String LICENSE_UPDATED="com.priritix.mobitrade.LICENSE_UPDATED";
    public String INFO_UPDATED="com.priritix.mobitrade.INFO_UPDATED";
    public String TOAST_UPDATED="com.priritix.mobitrade.TOAST_UPDATED";

    /**
     * Raw-query provider address: the selection argument holds SQL text. Bulk loads in parseLineWS
     * and checkDB pass "Begin" before and "Comit" after their inserts as the selection, closing
     * the returned cursor at once.
     */
    public final Uri URIrawquery=Uri.parse("content://com.provider.mobitrade/rawquery");
    public final String NAMESPACE="http://mt.vendor.example";

    public int textSizeInOrder=0;
    public String deviceID;
    int tabCnt=0;

    /**
     * Runs once per service instance before any onStartCommand, so devID, cfData and h are ready
     * when the worker threads start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        cont = this;

        MTUtils utils = new MTUtils();
        devID = utils.getSystemParameterStr(cont,"devid");
        // An empty stored id means first run: a random UUID becomes devID and is saved under "id"
        // together with two default preferences. The equals call needs getSystemParameterStr to
        // return a non-null string.
        if (devID.equals("")){
            devID = UUID.randomUUID().toString();
            MyPreferences pref=new MyPreferences();
            pref.setString(ExService.this,"id",devID);
            pref.setString(ExService.this,"zakazolddeep","0");
            pref.setBoolean(ExService.this, "showbadiin", true);
        }

        cfData=new ArrayList<>();

        MyPreferences pref=new MyPreferences();
        pref.getInt(cont,"mestodev",0);

        LogUtil.log("Service is startedRun read task...","ExService","onCreate", 0);
        // Обработчик сообщений, выполняемых в разных потоках
        h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case HANDLER_START_READING:
                        new MTUtils().exchageSetStatus(cont,true);
                        break;
                    // Network calls cannot run on the main thread where this Handler runs, so the
                    // upload gets its own thread. That thread posts STOP_SENDING only after
                    // sendDataToOffice returns, which keeps the teardown after the upload. When
                    // the "update" preference is true, nothing is uploaded and STOP_SENDING
                    // follows at once.
                    case HANDLER_START_SENDING:
                        // Отправка данных
                        Thread senddata=new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MyPreferences pref=new MyPreferences();
                                boolean updateOnly=pref.getBoolean(cont,"update",false);
                                if (updateOnly==false){
                                    sendDataToOffice();
                                }
                                h.sendEmptyMessage(HANDLER_STOP_SENDING);
                            }
                        });
                        senddata.start();
                        break;
                    // Records the end of the exchange in three preferences: "lastexchange" from
                    // DateBuilder.getNow(), an emptied "exflag", and "extimeprev" as Calendar
                    // milliseconds. Listeners then learn of it through DOCSTATUS_UPDATE and
                    // EXSTATUS_CHANGED before the status is cleared.
                    case HANDLER_STOP_SENDING:
                        long tm=new DateBuilder().getNow();

                        // Фиксируем
                        MyPreferences pref=new MyPreferences();
                        pref.setLong(cont,"lastexchange",tm);
                        pref.setString(cont,"exflag","");
                        Calendar newTime = Calendar.getInstance();
                        long l = newTime.getTimeInMillis();
                        pref.setLong(cont, "extimeprev", l);

                        Intent docStatusIntent = new Intent("com.priritix.mobitrade.DOCSTATUS_UPDATE");
                        cont.sendBroadcast(docStatusIntent);

                        Intent exStatusIntent = new Intent("com.priritix.mobitrade.EXSTATUS_CHANGED");
                        cont.sendBroadcast(exStatusIntent);

                        new MTUtils().exchageSetStatus(cont,false);
                        sayStatus("");

                        // stopSelf() without a start id stops the service as a whole, not only the
                        // command that posted this message; worker threads that are still running
                        // keep running in the process.
                        stopSelf();

                        break;
                    // Same teardown as BAD_PARAMETERS: clear the status and the exchange flag and
                    // stop, without touching the last-exchange preferences.
                    case HANDLER_STOP_UPDATE:
                        sayStatus("");

                        new MTUtils().exchageSetStatus(cont,false);
                        stopSelf();
                        break;
                    // Posted when checkParameters fails at the start of StandardExchange, ReqPrice
                    // or ReqStock, so nothing is read or sent in that run.
                    case HANDLER_BAD_PARAMETERS:
                        sayStatus("");

                        new MTUtils().exchageSetStatus(cont,false);
                        stopSelf();
                        break;
                }
            };
        };
    }

    /**
     * Reads the task from the intent and returns at once; the work runs on new threads. In mode 0
     * each thread reports its end by passing idTs to RunExchange.setTaskFinished, but several
     * branches return before that call when their web request fails, and fmode-guarded branches
     * start no thread at all when the mode does not match.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.log("Start exchange");

        // The default return of super.onStartCommand is START_STICKY, so the system may restart
        // the service after killing it and deliver a null intent; that case does nothing.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // expdate falls back to DateBuilder.getNow() when the extra is 0 or missing. getExtras()
        // must be non-null here, as every extra below is read through it.
        expdate=intent.getExtras().getLong("expdate",0);
        if (expdate==0){
            long id=new DateBuilder().getNow();
            expdate=id;
        }

        // Получаем запрошенную задачу
        command=intent.getExtras().getString("command","");

        idTs=intent.getExtras().getInt("taskID",-1);

        par1=intent.getExtras().getInt("Parameter1",0);
        par2=intent.getExtras().getInt("Parameter2",0);
        par3=intent.getExtras().getInt("Parameter3",0);

        par4=intent.getExtras().getString("Parameter4","");
        par5=intent.getExtras().getString("Parameter5","");
        // The worker threads below read these copies, which a later start cannot overwrite.
        final int idTs=this.idTs;
        final String par4=this.par4;

        // deviceID comes from TelephonyManager.getDeviceId, which needs the phone-state
        // permission. A null result is replaced with a fixed literal, so later code can use
        // deviceID without a null check.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        deviceID = telephonyManager.getDeviceId();
        if (deviceID==null) deviceID="Made in China";

        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // With an operator name "Op" and a numeric operator code "12345", gsmName becomes
        // "Op(12345)"; both parts reflect the current network registration.
        gsmName=tManager.getNetworkOperatorName()+"("+tManager.getNetworkOperator()+")";

        // getIntExtra defaults to 0, so an intent without "exMode" takes the command branch below.
        mode=intent.getIntExtra("exMode",0);
        nomZakaza=intent.getIntExtra("zakID",0);

        // Mode 0 dispatch. A recognised command usually broadcasts a status text, then starts one
        // thread that calls the web service, often runs checkDB, and passes idTs to
        // setTaskFinished. Commands guarded by MainActivity.fmode do nothing, not even
        // setTaskFinished, when the mode does not match.
        if (mode==0){
            // LoadArchive and UpdateOrder make the same getorders request with par4 as docid and
            // differ only in their texts; the orders section of the reply updates documents,
            // visits and order lines. On failure the thread shows a toast and returns before
            // checkDB and setTaskFinished.
            if (command.equals("LoadArchive")){
                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.zagruzkaarkhiva));
                cont.sendBroadcast(statusIntent);

                Thread readtask = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean b = goToWS("getorders", "docid", par4);
                        if (b == false) {
                            sayToast(getString(R.string.oshibkazagruzkiarkhiva));
                            return;
                        }

                        checkDB();

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                readtask.start();

            } else if (command.equals("UpdateDebts")) {

                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.zarguzkadolgov));
                cont.sendBroadcast(statusIntent);

                Thread updatedebts = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        boolean b = getDebtForAllTerritories();
                        if (b == false) {
                            sayToast(getString(R.string.oshibkazagruzkizadolzhennosti));
                            return;
                        }
                        checkDB();

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                updatedebts.start();

            } else if (command.equals("UpdateOrder")) {

                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.obnovleniyezakaza));
                cont.sendBroadcast(statusIntent);

                Thread updateorrs = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean b = goToWS("getorders", "docid", par4);
                        if (b == false) {
                            sayToast(getString(R.string.oshibkaobnovleniyazakaza));
                            return;
                        }

                        checkDB();

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                updateorrs.start();

            } else if (command.equals("UpdatePKO")) {

                if (MainActivity.fmode==2) {
                    Intent statusIntent = new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.obnovleniyepko));
                    cont.sendBroadcast(statusIntent);

                    Thread updatepkos = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b = goToWS("cashgetdoc");
                            if (b == false) {
                                sayToast(getString(R.string.oshibkaobnovleniyapko));
                            }

                            checkDB();

                            new RunExchange().setTaskFinished(cont, idTs);
                        }
                    });
                    updatepkos.start();
                }

            } else if (command.equals("UpdateSales")) {

                // UpdateSales sends getsales with par4 as docid; the sales section of the reply
                // upserts saledocs by iddoc. A failure shows a toast, but the task still runs
                // checkDB and ends normally.
                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.obnovleniyerealizacii));
                cont.sendBroadcast(statusIntent);

                Thread updatesales = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean b = goToWS("getsales", "docid", par4);
                        if (b == false) {
                            sayToast(getString(R.string.oshibkaobnovleniyarealizacii));
                        }

                        checkDB();

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                updatesales.start();

            } else if (command.equals("UpdateStocks")) {

                // UpdateStocks works only with fmode 1 and, unlike its neighbours, broadcasts its
                // status from inside the thread; the local intent there hides the method
                // parameter. getStocksForAllTerritories picks per-territory or single-request
                // loading by apiVersion.
                if (MainActivity.fmode == 1) {
                    Thread getStocks = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(INFO_UPDATED);
                            intent.putExtra("infostatus", getString(R.string.obnovleniyeostatkov));
                            cont.sendBroadcast(intent);

                            boolean b = getStocksForAllTerritories();
                            if (b == false) {
                                sayToast(getString(R.string.oshibkaobnovleniyaostatkov));
                            }

                            checkDB();

                            new RunExchange().setTaskFinished(cont, idTs);
                        }
                    });
                    getStocks.start();
                }
            } else if (command.equals("UpdatePrice")) {

                // UpdatePrice sends getprices in fmode 1 only. In the reply, a "full" prices
                // object replaces the rows of the listed price types, while "nonfull" updates or
                // inserts single price and good pairs.
                if (MainActivity.fmode==1) {
                    Intent statusIntent = new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.obnovleniyecen));
                    cont.sendBroadcast(statusIntent);

                    Thread getPrices = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b = goToWS("getprices");
                            if (b == false) {
                                sayToast(getString(R.string.oshibkaobnovleniyacen));
                            }

                            checkDB();

                            new RunExchange().setTaskFinished(cont, idTs);
                        }
                    });
                    getPrices.start();
                }

            } else if (command.equals("UpdateClients")) {

                // UpdateClients makes one getclients request in fmode 1; unlike the standard
                // exchange it does not repeat while needUpdateClients is set.
                if (MainActivity.fmode==1) {
                    Intent statusIntent = new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.zagruskaspravochnikapokupateli));
                    cont.sendBroadcast(statusIntent);

                    Thread getClients = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b = goToWS("getclients");
                            if (b == false) {
                                sayToast(getString(R.string.oshibkaobnovleniyapokupateley));
                            }

                            checkDB();

                            new RunExchange().setTaskFinished(cont, idTs);
                        }
                    });
                    getClients.start();
                }

            } else if (command.equals("DeleteOrder")) {

                // DeleteOrder sends delorder with par4 as docid; the thread ends with checkDB and
                // setTaskFinished whether or not the request succeeds.
                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.udaleniyezakaza2));
                cont.sendBroadcast(statusIntent);

                Thread deleteOrder = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean b = goToWS("delorder", "docid", par4);
                        if (b == false) {
                            sayToast(getString(R.string.oshibkaudaleniyazakaza));
                        }

                        checkDB();

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                deleteOrder.start();

            } else if (command.equals("SendOrder")) {

                // SendOrder uploads the order rows that sendOrders selects. Each putorder reply
                // goes through parseLineWS, where an orderconf section renames the document if
                // needed and records its status. No checkDB follows.
                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.otpravkazakaza));
                cont.sendBroadcast(statusIntent);

                // Запуск процесса отправки документов на сервер в отдельном потоке
                Thread orsend = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendOrders(false);

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                orsend.start();
            } else if (command.equals("SendPKO")) {

                // SendPKO uploads cash documents with a nonzero targstatus; a cashconf reply sets
                // their targstatus to 0, which removes them from the next pass.
                Intent statusIntent = new Intent(INFO_UPDATED);
                statusIntent.putExtra("infostatus", getString(R.string.otpravkapko));
                cont.sendBroadcast(statusIntent);

                // Запуск процесса отправки документов на сервер в отдельном потоке
                Thread orsend = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendPKOs(false);
                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                orsend.start();

            } else if (command.equals("Digest_territory")) {

                // Справочник  - территории пользователя
                if (MainActivity.fmode==1) {
                    // Digest_* commands are queued by parseLineWS from a reply's digest list as
                    // "Digest_" plus the table name. Territory, spcons, specprice and retailmar
                    // are handled here for fmode 1; any other table name falls through to the
                    // final else. These threads skip checkDB and call setTaskFinished only on
                    // success.
                    Intent statusIntent=new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.obnovleniyespravochnikatp));
                    cont.sendBroadcast(statusIntent);

                    Thread get_objects=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // getTerritoryForUser returns the parse result of getterritoryforuser;
                            // the territory section upserts rows by sid with mode 1, the mode that
                            // stock and debt loading select on.
                            boolean b=getTerritoryForUser();
                            if (b==false) {
                                sayToast(getString(R.string.oshibkaobnovleniyatp));
                            }else{
                                new RunExchange().setTaskFinished(cont,idTs);
                            }
                        }
                    });
                    get_objects.start();
                }

            } else if (command.equals("Digest_spcons")) {

                // Справочник - Консигнация
                if (MainActivity.fmode==1) {
                    Intent statusIntent=new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.obnovleniyespravochnikakonsignaciya));
                    cont.sendBroadcast(statusIntent);

                    Thread get_objects=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b=goToWS("getspcons");
                            if (b==false) {
                                sayToast(getString(R.string.oshibkaobnovleniyakonsignacii));
                            }else{
                                new RunExchange().setTaskFinished(cont,idTs);
                            }
                        }
                    });
                    get_objects.start();
                }

            } else if (command.equals("Digest_specprice")) {

                if (MainActivity.fmode==1) {
                    Intent statusIntent=new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.obnovleniyespravochnikadostupnostcen));
                    cont.sendBroadcast(statusIntent);

                    Thread get_objects=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b=goToWS("getactivetp");
                            if (b==false) {
                                sayToast(getString(R.string.oshobkaobnovleniyadostupnosticen));
                            }else{
                                new RunExchange().setTaskFinished(cont,idTs);
                            }
                        }
                    });
                    get_objects.start();
                }

            } else if (command.equals("Digest_retailmar")) {

                if (MainActivity.fmode==1) {
                    Intent statusIntent = new Intent(INFO_UPDATED);
                    statusIntent.putExtra("infostatus", getString(R.string.obnovleniyespravochnikamarshruty));
                    cont.sendBroadcast(statusIntent);

                    Thread get_objects = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b = goToWS("getclientslist");
                            if (b == false) {
                                sayToast(getString(R.string.oshibkaobnovleniyamarshrutov));
                            } else {
                                new RunExchange().setTaskFinished(cont, idTs);
                            }
                        }
                    });
                    get_objects.start();
                }

            } else if (command.equals("CheckDB")) {

                // CheckDB is also queued by checkDB itself when an id list reaches its batch cap
                // or when stale price pairs were found, so repeated runs work through a backlog in
                // batches.
                Thread checkdbt=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.log("or id "+par4);
                        sayStatus(getString(R.string.itetkontrildannykh));
                        checkDB();
                        new RunExchange().setTaskFinished(cont,idTs);
                    }
                });
                checkdbt.start();

            } else if (command.equals("UpdateSW")) {

                // UpdateSW downloads the package over HTTP into the app's external downloads
                // folder, keeps it only if isSignedLikeThisApp approves it, and then opens the
                // system installer view for it. Any exception is printed, and the task is still
                // marked finished at the end.
                Thread updatesw=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("http://vendor.example/ver3/MobiTRADE.apk");
                            HttpURLConnection c = (HttpURLConnection) url.openConnection();
                            c.setRequestMethod("GET");
                            c.setDoOutput(true);
                            c.connect();

                            File folder = cont.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            File file = new File(folder, "MobiTRADE.apk");
                            // FileOutputStream truncates an existing file, so each download
                            // replaces the earlier copy; the loop below copies 1024-byte chunks
                            // until read returns -1.
                            FileOutputStream fos = new FileOutputStream(file);
                            InputStream is = c.getInputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.close();
                            is.close();

                            // A package with another name or other signing certificates is deleted
                            // and the task finished here; the return keeps setTaskFinished from
                            // running a second time at the end of the thread.
                            if (!isSignedLikeThisApp(file)) {
                                file.delete();
                                new RunExchange().setTaskFinished(cont,idTs);
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            // Запуск активности из сервиса требует новой задачи
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        new RunExchange().setTaskFinished(cont,idTs);
                    }
                });
                updatesw.start();

            } else if (command.equals("StandardExchange")) {

                // StandardExchange sequence: START_READING, a license check when more than three
                // hours have passed since "lastupdatelic", a debt refresh outside fmode 3 under
                // the same rule on "lastupdatedbt", then either BAD_PARAMETERS or
                // getDataFromOffice followed by START_SENDING. setTaskFinished runs right after
                // START_SENDING is posted, so the task counts as finished before the upload thread
                // ends.
                Thread stexctread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Начало обмена
                        h.sendEmptyMessage(HANDLER_START_READING);

                        // Раз в три часа контролировать лицензию
                        MTUtils utils=new MTUtils();
                        long date=utils.getSystemParameterLong(cont,"lastupdatelic");
                        Calendar newTime = Calendar.getInstance(TimeZone.getDefault());
                        // 60*60*1000*3 is 10,800,000 ms, well inside int range, and the
                        // subtraction is done in long. A stored value of 0 makes the difference
                        // the whole current epoch time, so the check runs.
                        boolean b=(newTime.getTimeInMillis()-date)>60*60*1000*3;
                        if (b==true) {
                            LicControl licControl2 = new LicControl();
                            licControl2.CheckLicense(cont);
                        }

                        if (MainActivity.fmode!=3) {
                            date=utils.getSystemParameterLong(cont,"lastupdatedbt");
                            newTime = Calendar.getInstance(TimeZone.getDefault());
                            b=(newTime.getTimeInMillis()-date)>60*60*1000*3;
                            // parseLineWS writes "lastupdatedbt" whenever a dbtrep section or a
                            // complete dbts section arrives, so a successful debt load restarts
                            // this three-hour window.
                            if (b==true) getDebtForAllTerritories();
                        }

                        // Получение данных с сервера для сотрудника через web сервис
                        boolean checkOk=checkParameters(cont);
                        if (checkOk==false){
                            h.sendEmptyMessage(HANDLER_BAD_PARAMETERS);
                        }else {
                            getDataFromOffice();

                            // Тут передать управление на обработчик полученных данных
                            h.sendEmptyMessage(HANDLER_START_SENDING);
                        }

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                stexctread.start();

            } else if (command.equals("ReadMessage")) {

                Log.i("MobiTRADE","Start ReadMessage");

                // callWSIM asks the message service for new messages; the messages section of its
                // reply stores them, confirms each one and may show a notification. Exceptions are
                // caught inside getMessage, so they do not skip setTaskFinished.
                Thread outemailread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getMessage();
                        new RunExchange().setTaskFinished(cont,idTs);
                    }
                });
                outemailread.start();

            } else if (command.equals("ReqPrice")) {

                // Like StandardExchange, but the license time comes from the "liclastupdate"
                // preference and the full download is replaced by a single reqdata request named
                // "prices"; START_SENDING then runs the usual upload and teardown.
                Thread reqprice=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Начало обмена
                        h.sendEmptyMessage(HANDLER_START_READING);

                        // Раз в три часа контролировать лицензию
                        MyPreferences pref=new MyPreferences();
                        long date=pref.getLong(cont,"liclastupdate",0);
                        Calendar newTime = Calendar.getInstance(TimeZone.getDefault());
                        boolean b=(newTime.getTimeInMillis()-date)>60*60*1000*3;
                        if (b==true) {
                            LicControl licControl2 = new LicControl();
                            licControl2.CheckLicense(cont);
                        }

                        // Получение данных с сервера для сотрудника через web сервис
                        boolean checkOk=checkParameters(cont);
                        if (checkOk==false){
                            h.sendEmptyMessage(HANDLER_BAD_PARAMETERS);
                        }else {
                            goToWS("reqdata", "name", "prices");

                            h.sendEmptyMessage(HANDLER_START_SENDING);
                        }

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                reqprice.start();

            } else if (command.equals("ReqStock")) {

                // Same as ReqPrice with "stocks" as the reqdata name, followed by a full stock
                // load through getStocksForAllTerritories before the upload.
                Thread reqstock=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Начало обмена
                        h.sendEmptyMessage(HANDLER_START_READING);

                        // Раз в три часа контролировать лицензию
                        MyPreferences pref=new MyPreferences();
                        long date=pref.getLong(cont,"liclastupdate",0);
                        Calendar newTime = Calendar.getInstance(TimeZone.getDefault());
                        boolean b=(newTime.getTimeInMillis()-date)>60*60*1000*3;
                        if (b==true) {
                            LicControl licControl2 = new LicControl();
                            licControl2.CheckLicense(cont);
                        }

                        // Получение данных с сервера для сотрудника через web сервис
                        boolean checkOk=checkParameters(cont);
                        if (checkOk==false){
                            h.sendEmptyMessage(HANDLER_BAD_PARAMETERS);
                        }else {
                            goToWS("reqdata", "name", "stocks");

                            getStocksForAllTerritories();

                            h.sendEmptyMessage(HANDLER_START_SENDING);
                        }

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                reqstock.start();

            }else{
                // Unknown commands, including Digest_ tables without a branch above, are only
                // reported finished.
                new RunExchange().setTaskFinished(cont,idTs);
            }
        }else if (mode==2){

            // Modes 2 and 3 only broadcast a status text; no thread starts and the service is not
            // stopped here.
            sayStatus(getString(R.string.idetdannykh));

        }else if (mode==3){

            sayStatus(getString(R.string.idetphrmirovaniyefaila));

        }else if (mode==4) {

            // Mode 4 checks the license and then posts STOP_SENDING, which records the exchange
            // time and stops the service; idTs is not passed to RunExchange in this mode.
            Thread t=new Thread(new Runnable() {
                @Override
                public void run() {
                    h.sendEmptyMessage(HANDLER_START_READING);

                    LicControl licControl2 = new LicControl();
                    licControl2.CheckLicense(cont);

                    h.sendEmptyMessage(HANDLER_STOP_SENDING);
                }
            });
            t.start();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestoy(){
        super.onDestroy();
    }

    /**
     * Accepts the archive only when its package name equals this app's and its set of signatures
     * equals the installed app's set. Comparing sets ignores order, so certificates [A,B] match
     * [B,A] while [A] against [A,B] fails. Null or empty arrays, a null archive info and any
     * exception all give false.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] s = installed.signatures;
            if (a == null || s == null || a.length == 0 || s.length == 0) return false;
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(s)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores one JSON reply: each known top-level key is checked in a fixed order, absent or
     * JSON-null keys are skipped, and cData then sends the gathered confirmations. A swid mismatch
     * returns false before anything is written. Any exception returns false, but sections handled
     * before it stay written and cData is not reached, so cfData keeps its entries for a later
     * call. Without an exception the result is true unless a saledoc or order section reports
     * false.
     */
    private boolean parseLineWS(String dataIn){
		JSONObject jsonData;
		// One PROGRESS_BAR intent is reused for every section. progress counts records across all
		// sections of this reply, while max starts at the reply's "size" (500 without it) for each
		// section and grows as described below.
		Intent in = new Intent("com.priritix.mobitrade.PROGRESS_BAR");
		DateBuilder dateBuilder = new DateBuilder();
		int progress = 0;
		// Boxed zero written where a column must hold 0, such as targstatus, acreate and the
		// optional order fields.
		Integer nullint = 0;
		in.putExtra("progress", 0);
		in.putExtra("max", 100);
		sendBroadcast(in);
		try {
			jsonData = new JSONObject(dataIn);       
            // The check only applies when the reply carries swid, and the value must equal
            // MainActivity.devID.
            if(!jsonData.isNull("swid")){
            	String swid = jsonData.getString("swid");
            	if(!swid.equals(MainActivity.devID)){
            		return false;
            	}
            }	
            				
			// firstinit 1 sets initComplete, 2 sets initArchive and 3 sets both, each also saved
			// as a system parameter. getDataFromOffice sends init5 step 1 or step 2 while these
			// stay false and apiVersion is at least 2.
			if(!jsonData.isNull("firstinit")){
				if(jsonData.getInt("firstinit")==1){
		    		MainActivity.initComplete = true;
			    	MTUtils mtu = new MTUtils(); 
			    	mtu.setSystemParameter(cont, "initialization_complete", MainActivity.initComplete);
				} else if(jsonData.getInt("firstinit")==2) {
		    		MainActivity.initArchive = true;
			    	MTUtils mtu = new MTUtils(); 
			    	mtu.setSystemParameter(cont, "initialization_archive", MainActivity.initArchive);					
				} else if(jsonData.getInt("firstinit")==3) {
		    		MainActivity.initComplete = true;
			    	MTUtils mtu = new MTUtils(); 
			    	mtu.setSystemParameter(cont, "initialization_complete", MainActivity.initComplete);
		    		MainActivity.initArchive = true;
			    	mtu.setSystemParameter(cont, "initialization_archive", MainActivity.initArchive);					
                }
			}

			// info updates the agent identity and the static fmode and apiVersion. api defaults to
			// 0 when absent, while agentCode, agentName, mode and mestodev must all be present, or
			// getString or getInt throws and the whole reply fails. Sections below already see the
			// new fmode and apiVersion.
			if(!jsonData.isNull("info")){
				JSONObject jo = jsonData.getJSONObject("info");
				String agentCode = jo.getString("agentCode"); 
				String agentName = jo.getString("agentName");
                if(!jo.isNull("api")){
                    MainActivity.apiVersion = jo.getInt("api");
                }else{
                    MainActivity.apiVersion = 0;
                }
				MainActivity.fmode = jo.getInt("mode");
				
				MTUtils mtu = new MTUtils(); 
				mtu.setSystemParameter(cont, "usermode", jo.getInt("mode"));
				jo.getInt("mestodev");
				mtu.setSystemParameter(cont, "usercode", agentCode);
				mtu.setSystemParameter(cont, "username", agentName);
                mtu.setSystemParameter(cont, "API", MainActivity.apiVersion);

			}
			
			// Each digest entry queues a "Digest_" + table task for the current territory, skipped
			// in fmode 2. Because info is handled first, a reply that carries both uses its own
			// new mode here.
			if(!jsonData.isNull("digest")){
				if(MainActivity.fmode!=2){
					JSONArray jAr = jsonData.getJSONArray("digest");
                    for(int i=0; i<jAr.length();i++){
                        JSONObject digObj = jAr.getJSONObject(i);
                        String tableNm = digObj.getString("table");
                          RunExchange run = new RunExchange();

                          run.addQuenie(cont, "", "Digest_"+tableNm, MainActivity.terCode, 0, 0, 0, "", "");	

                    }
				}
			}

			// Clients are stored through Retails.insertRetail inside a Begin/Comit bracket; "size"
			// presets the progress maximum the client list is expected to reach.
			if(!jsonData.isNull("clients")) {
			    int ss = 500;
			    if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }
			    try {
                    // Errors from the bracket query, such as a null cursor, are swallowed so the
                    // load still runs.
                    getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                } catch (Exception ex){

                }

				int szM = ss;
				JSONArray jAr = jsonData.getJSONArray("clients");
				for(int i=0; i<jAr.length();i++){
					JSONObject retailObj = jAr.getJSONObject(i);
                    // The confirmation is added before the fields are read, so if a later
                    // getString throws, the id stays in cfData and goes out with the next reply
                    // that parses fully.
                    cfData.add(new ConfirmData("retail", retailObj.getString("uuid")));

                    String uuidR= retailObj.getString("uuid");
					String cod = retailObj.getString("code");
					String name = retailObj.getString("name");
					String addr = retailObj.getString("address");
					String puuid = retailObj.getString("parentuuid");
					int iss = retailObj.getInt("isgroup");
					int del = retailObj.getInt("deleted");
					String regnom = retailObj.getString("regnom");
                    String pt = "";
                    if(!retailObj.isNull("position")){
                        pt = retailObj.getString("position");
                    }
                    String fam = "";
                    if(!retailObj.isNull("comment")){
                        fam = retailObj.getString("comment");
                    }
                    String cat = "";
                    if(!retailObj.isNull("category")){
                        cat = retailObj.getString("category");
                    }

					// The progress maximum grows in steps of 100 once it is passed: with size 500
					// and 620 clients, record 501 raises max to 600 and record 601 to 700.
					progress++;
					if(progress>szM){
						szM+=100;
					}
					
					in.putExtra("progress", progress);
					in.putExtra("max", szM);
					sendBroadcast(in);
					Retails.insertRetail(cont,
							cod,
							name,
							addr,
							puuid,
							iss,
							del,
							regnom,
							uuidR,
                            pt,
                            fam,
                            cat);					
				}

				// Here sizeismax is read from the top level of the reply and sets
				// needUpdateClients, which makes getDataFromOffice request clients again.
				if(!jsonData.isNull("sizeismax")) {
                    if (jsonData.getString("sizeismax").equals("1")) {
                        needUpdateClients = true;
                    }
                }
				// longOperRetails adds up the final maxima, not the record counts, of all client
				// replies in one exchange: the 620-client example adds 700. getDataFromOffice
				// resets it to 0 at the start of each run.
				MainActivity.longOperRetails+=szM;						

                try{
                    getContentResolver().query(URIrawquery, null, "Comit", null, null).close();

                    Intent intUp = new Intent(INFO_UPDATED);
                    intUp.putExtra("infostatus", getString(R.string.zagruzkaspravochnikapokupateli)+MainActivity.longOperRetails+")");
                    cont.sendBroadcast(intUp);
                } catch (Exception ex){

                    ex.printStackTrace();
                }

            }


			// Route rows give visit days d1 to d7 per client and territory and are inserted
			// without a lookup. Entries are processed in array order, which matters for the
			// clearing entry below.
			if(!jsonData.isNull("cllist")){
				Uri uriRetailmar = Uri.parse("content://com.provider.mobitrade/retailmar");
                int ss = 500;
                if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }

                try{
                    getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                } catch (Exception ex){

                }


                int szM = ss;
				JSONArray jAr = jsonData.getJSONArray("cllist");
				for(int i=0; i<jAr.length();i++){
					JSONObject cllistObj = jAr.getJSONObject(i);
                    cfData.add(new ConfirmData("cllist", cllistObj.getString("id")));

                    String retail= cllistObj.getString("clcode");
                    // An entry whose clcode equals the zero-GUID literal deletes every retailmar
                    // row. Placed first it clears the table before the following rows arrive;
                    // placed later it also drops rows inserted earlier from this array. It is
                    // still confirmed, since its id was added above, but it does not advance the
                    // progress.
                    if(retail.equals("00000000-0000-0000-0000-000000000000")){
						getContentResolver().delete(uriRetailmar, null, null);
                    } else {
						String territory = cllistObj.getString("tpcode");
						int d1 = cllistObj.getInt("d1");
						int d2 = cllistObj.getInt("d2");
						int d3 = cllistObj.getInt("d3");
						int d4 = cllistObj.getInt("d4");
						int d5 = cllistObj.getInt("d5");
						int d6 = cllistObj.getInt("d6");
						int d7 = cllistObj.getInt("d7");
						ContentValues cv = new ContentValues();
						cv.put("retail", retail);
						cv.put("territory", territory);
						cv.put("day1", d1);
						cv.put("day2", d2);
						cv.put("day3", d3);
						cv.put("day4", d4);
						cv.put("day5", d5);
						cv.put("day6", d6);
						cv.put("day7", d7);
					
						getContentResolver().insert(uriRetailmar, cv);
						progress++;
						if(progress>szM){
							szM+=100;
						}
					
						in.putExtra("progress", progress);
						in.putExtra("max", szM);
						sendBroadcast(in);
					}
					
				}


                if(!jsonData.isNull("sizeismax")) {
                    if (jsonData.getString("sizeismax").equals("1")) {
                        needUpdateClientsList = true;
                    }
                }
                try {
                    getContentResolver().query(URIrawquery, null, "Comit", null, null).close();
                } catch (Exception ex){

                }



			}
			
			
			// fastreports replaces the targets table: every row is deleted first, then one row per
			// entry is inserted, so an empty array leaves the table empty.
			if(!jsonData.isNull("fastreports")){
				

				Uri uriTarg = Uri.parse("content://com.provider.mobitrade/targets");
				cont.getContentResolver().delete(uriTarg, null, null);
				
				JSONArray targsArr = jsonData.getJSONArray("fastreports");
				for(int ii=0; ii<targsArr.length(); ii++) {
		    				    
					JSONObject targObj = targsArr.getJSONObject(ii);
					ContentValues cvv = new ContentValues();
					cvv.put("territory", targObj.getString("territory"));
					cvv.put("datevizit", new DateBuilder().stringToLong(targObj.getString("period")));
					cvv.put("planqty", targObj.getLong("planqty"));
					cvv.put("planpack", targObj.getLong("planpack"));
					cvv.put("plansum", targObj.getLong("plansum"));
					cvv.put("salqty", targObj.getLong("salqty"));
					cvv.put("salpack", targObj.getLong("salpack"));
					cvv.put("salsum", targObj.getLong("salsum"));
					cvv.put("workdays", targObj.getInt("workdays"));
					cont.getContentResolver().insert(uriTarg, cvv);
					
				}
			}

			// Messages upsert on idmess. Each stored message is confirmed right away through
			// confMessage, whose reply runs through a nested parseLineWS call that also ends in
			// cData. "type" must be present, since getString throws when it is missing.
			if(!jsonData.isNull("messages")){
				Uri uimess = Uri.parse("content://com.provider.mobitrade/imess");
				JSONArray barr = jsonData.getJSONArray("messages");
				boolean messageStored=false;
				
				for(int ii=0; ii<barr.length(); ii++){
					JSONObject objM = barr.getJSONObject(ii);
					String name = objM.getString("name");
					String guid = objM.getString("uuid");
					objM.getString("type");
					String conttext = objM.getString("message");
					Cursor cust = this.getContentResolver().query(uimess, null, "idmess = ?", new String[]{guid}, null);
					
			    		ContentValues cv = new ContentValues();
			    		cv.put("sender", name);
			    		cv.put("idmess", guid);
			    		cv.put("dateofcreate", new DateBuilder().getNow());
			    		cv.put("messagecontent", conttext);

						boolean firstTime = true;
						if(cust.moveToFirst()){
							firstTime = false;
						}
						
						if(firstTime){
			    			this.getContentResolver().insert(uimess, cv);
						} else {
			    			this.getContentResolver().update(uimess, cv, "idmess = ?", new String[]{guid});
						};
			    	
			    	cust.close();	
					messageStored=true;
					confMessage(guid);
				}
				// MESSAGES_UPDATED is broadcast even for an empty array; the notification only
				// appears when at least one message was stored.
				Intent intimes = new Intent("com.priritix.mobitrade.MESSAGES_UPDATED");
				sendBroadcast(intimes);
				if(messageStored){
					this.sendNotification();
				}
			}

			// Stock handling depends on apiVersion: 0 and 1 deliver one store per reply in scode,
			// 2 gives the store on each row in str, and any other value leaves this section
			// unread.
			if(!jsonData.isNull("stocks")) {
                Uri uistoc = Uri.parse("content://com.provider.mobitrade/ostatki");
                if((MainActivity.apiVersion==0)|(MainActivity.apiVersion==1)) {
                    JSONObject objStok = jsonData.getJSONObject("stocks");
                    int ss = 500;
                    if(!jsonData.isNull("size")) {
                        ss = Integer.parseInt(jsonData.getString("size"));

                    }
                    try{
                        getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                    } catch (Exception ex){

                    }

                    int szM = ss;
                    // mode, scode and actual must all be present, else no stock rows change, yet
                    // the Begin/Comit bracket and the longOperStocks addition still happen. An
                    // unparsable actual stores 0 as "oldofstocks".
                    if (!objStok.isNull("mode") & !objStok.isNull("scode") & !objStok.isNull("actual")) {
                        String mode = objStok.getString("mode");
                        String scode = objStok.getString("scode");
                        long actual = 0;

                        try {
                            String tmp_string = objStok.getString("actual");
                            actual = dateBuilder.stringToLong(tmp_string);
                        } catch (Exception ex) {

                        }
                        new MyPreferences().setLong(cont, "oldofstocks", actual);



                        if (mode.equals("full")) {
                            // "full" first deletes every stock row of this store, so goods missing
                            // from the array end up with no row; "nonfull" below updates or
                            // inserts each store and good pair and leaves other rows as they are.
                            getContentResolver().delete(uistoc, "store = ?", new String[]{objStok.getString("scode")});
                            if (!objStok.isNull("stock")) {
                                JSONArray barrStock = objStok.getJSONArray("stock");
                                int ii = 0;
                                while (!(ii >= barrStock.length())) {
                                    JSONObject objStocks = barrStock.getJSONObject(ii);
                                    cfData.add(new ConfirmData("stock", objStocks.getString("id")));

                                    ContentValues cv = new ContentValues();

                                    cv.put("good", objStocks.getString("nom"));
                                    cv.put("store", scode);
                                    cv.put("ostatok", objStocks.getDouble("qty"));
                                    cv.put("reserv", (double)0);

                                    this.getContentResolver().insert(uistoc, cv);


                                    progress++;
                                    if (progress > szM) {
                                        szM += 100;
                                    }

                                    in.putExtra("progress", progress);
                                    in.putExtra("max", szM);
                                    sendBroadcast(in);
                                    ii++;
                                }
                            }
                        } else if (mode.equals("nonfull")) {
                            if (!objStok.isNull("stock")) {
                                JSONArray barrStock = objStok.getJSONArray("stock");
                                int ii = 0;
                                while (!(ii >= barrStock.length())) {
                                    JSONObject objStocks = barrStock.getJSONObject(ii);
                                    String idstk = objStocks.getString("id");
                                    // Rows with the zero-GUID id are written but not confirmed.
                                    if(!idstk.equals("00000000-0000-0000-0000-000000000000")) {
                                        cfData.add(new ConfirmData("stock", objStocks.getString("id")));
                                    }
                                    ContentValues cv = new ContentValues();

                                    // qty is read as text with commas turned into dots, so "12,5"
                                    // parses as 12.5; text that Double.parseDouble cannot read
                                    // throws and fails the whole reply.
                                    String valst = objStocks.getString("qty").replace(",", ".");
                                    double d = Double.parseDouble(valst);

                                    cv.put("good", objStocks.getString("nom"));
                                    cv.put("store", scode);
                                    cv.put("ostatok", d);
                                    cv.put("reserv", (double)0);
                                    Cursor curStk = this.getContentResolver().query(uistoc, null, "store = ? AND good = ?", new String[]{scode, objStocks.getString("nom")}, null);
                                    boolean insertFlag = false;
                                    if(curStk.moveToFirst()){

                                    } else {
                                        insertFlag = true;
                                    }
                                    if(!insertFlag) {
                                        getContentResolver().update(uistoc, cv, "store = ? AND good = ?", new String[]{scode, objStocks.getString("nom")});
                                    }else{
                                        this.getContentResolver().insert(uistoc, cv);

                                    }

                                    curStk.close();

                                    progress++;
                                    if (progress > szM) {
                                        szM += 100;
                                    }

                                    in.putExtra("progress", progress);
                                    in.putExtra("max", szM);
                                    sendBroadcast(in);
                                    ii++;
                                }
                            }
                            // Unlike clients, the stock repeat flag comes from inside the stocks
                            // object, and it is only read in nonfull mode.
                            if(!objStok.isNull("sizeismax")) {
                                if (objStok.getString("sizeismax").equals("1")) {
                                    needUpdateStocks = true;
                                }
                            }

                        }
                    }
                    MainActivity.longOperStocks+=szM;

                    try {
                        getContentResolver().query(URIrawquery, null, "Comit", null, null).close();
                        Intent intUp = new Intent(INFO_UPDATED);
                        intUp.putExtra("infostatus", getString(R.string.zagruzkaostatkov)+MainActivity.longOperStocks+")");
                        cont.sendBroadcast(intUp);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }


                }else if (MainActivity.apiVersion == 2) {
                    // API 2 handles only "nonfull"; a "full" object still updates "oldofstocks"
                    // but writes no stock rows. scode is not required here.
                    JSONObject objStok = jsonData.getJSONObject("stocks");

                    int ss = 500;

                    if(!jsonData.isNull("size")) {

                        ss = Integer.parseInt(jsonData.getString("size"));

                    }
                    try{
                        getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                    } catch (Exception ex){

                    }

                    int szM = ss;
                    if (!objStok.isNull("mode") & !objStok.isNull("actual")) {
                        String mode = objStok.getString("mode");

                        long actual = 0;

                        try {
                            String tmp_string = objStok.getString("actual");
                            actual = dateBuilder.stringToLong(tmp_string);
                        } catch (Exception ex) {

                        }
                        new MyPreferences().setLong(cont, "oldofstocks", actual);
                        if(mode.equals("nonfull")){
                            if (!objStok.isNull("stock")) {
                                JSONArray barrStock = objStok.getJSONArray("stock");
                                int ii = 0;
                                while (!(ii >= barrStock.length())) {
                                    JSONObject objStocks = barrStock.getJSONObject(ii);
                                    String idstk = objStocks.getString("id");
                                    if(!idstk.equals("00000000-0000-0000-0000-000000000000")) {
                                        cfData.add(new ConfirmData("stock", objStocks.getString("id")));
                                    }
                                    ContentValues cv = new ContentValues();

                                    String valst = objStocks.getString("qty").replace(",", ".");
                                    double d = Double.parseDouble(valst);

                                    cv.put("good", objStocks.getString("nom"));
                                    // The store comes from each row's str field, so one reply can
                                    // update several stores.
                                    cv.put("store", objStocks.getString("str"));
                                    cv.put("ostatok", d);
                                    cv.put("reserv", (double)0);
                                    Cursor curStk = this.getContentResolver().query(uistoc, null, "store = ? AND good = ?", new String[]{objStocks.getString("str"), objStocks.getString("nom")}, null);
                                    boolean insertFlag = false;
                                    if(curStk.moveToFirst()){

                                    } else {
                                        insertFlag = true;
                                    }
                                    if(!insertFlag) {
                                        getContentResolver().update(uistoc, cv, "store = ? AND good = ?", new String[]{objStocks.getString("str"), objStocks.getString("nom")});
                                    }else{
                                        this.getContentResolver().insert(uistoc, cv);

                                    }

                                    curStk.close();

                                    progress++;
                                    if (progress > szM) {
                                        szM += 100;
                                    }

                                    in.putExtra("progress", progress);
                                    in.putExtra("max", szM);
                                    sendBroadcast(in);
                                    ii++;
                                }
                            }
                            if(!objStok.isNull("sizeismax")) {
                                if (objStok.getString("sizeismax").equals("1")) {
                                    needUpdateStocks = true;
                                }
                            }

                        }
                    }
                    MainActivity.longOperStocks+=szM;

                    try{
                        getContentResolver().query(URIrawquery, null, "Comit", null, null).close();
                        Intent intUp = new Intent(INFO_UPDATED);
                        intUp.putExtra("infostatus", cont.getString(R.string.zagruzkaostatkov)+MainActivity.longOperStocks+")");
                        cont.sendBroadcast(intUp);
                    } catch (Exception ex){

                        ex.printStackTrace();
                    }
                }

			}
			
			// Goods are upserted by uuid through insertNomenclature, which also sets
			// needUpdateIerarh. A blank parentuuid is replaced here before the call, so
			// insertNomenclature's own empty-parent rule does not apply to these rows.
			if(!jsonData.isNull("nomenclature")){
				JSONArray nomenArr = jsonData.getJSONArray("nomenclature");
                int ss = 500;
                if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }
                try{
                    getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                } catch (Exception ex){

                }

				int szM = ss;
				int ii = 0;
				while (!(ii >= nomenArr.length())){
					JSONObject goodsObj = nomenArr.getJSONObject(ii);					
                    cfData.add(new ConfirmData("good", goodsObj.getString("uuid")));
                    String uuid  = goodsObj.getString("uuid");
					String code = goodsObj.getString("code");
					String name  = goodsObj.getString("name");
					String unit  = goodsObj.getString("unit");
					String art   = goodsObj.getString("article");
					String codbar= goodsObj.getString("barcode");
					String puid  = goodsObj.getString("parentuuid").trim();
					if(puid.length()==0){
						puid = "00000000-0000-0000-0000-000000000000";
					}
					int is = goodsObj.getInt("isgroup");
					insertNomenclature(code, name, puid, unit, is, art, codbar, uuid);
					progress++;
					if(progress > szM){
						szM+=100;
					}
					
					in.putExtra("progress", progress);
					in.putExtra("max", szM);
					sendBroadcast(in);	
					ii++;
				}

                if(!jsonData.isNull("sizeismax")) {
                    if (jsonData.getString("sizeismax").equals("1")) {
                        needUpdateNomenclature = true;
                    }
                }
				MainActivity.longOperGoods+=szM;

                try{
                    getContentResolver().query(URIrawquery, null, "Comit", null, null).close();

                    Intent intUp = new Intent(INFO_UPDATED);

                    intUp.putExtra("infostatus", getString(R.string.zagruzkaspravochnikatovary)+MainActivity.longOperGoods+")");
                    cont.sendBroadcast(intUp);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
			}

            // dbtter deletes the debts of each listed territory. It is handled before dbtrep, so a
            // reply with both clears those territories and then refills them.
            if(!jsonData.isNull("dbtter")){
				JSONArray dbtters = jsonData.getJSONArray("dbtter");
					
				Uri uiDebt = Uri.parse("content://com.provider.mobitrade/debts");
				for(int ii=0; ii<dbtters.length(); ii++){
					JSONObject objT = dbtters.getJSONObject(ii);
					String tcode = objT.getString("tcode");
					this.getContentResolver().delete(uiDebt,
							                         "territory = ?", 
							                         new String[]{tcode});
				}
			}

			// dbtrep inserts debt rows without a lookup and then stamps "lastupdatedbt" with the
			// current milliseconds, which restarts the three-hour debt window of StandardExchange.
			if(!jsonData.isNull("dbtrep")){
				JSONArray dbtreps = jsonData.getJSONArray("dbtrep");
					
				Uri uiDebt = Uri.parse("content://com.provider.mobitrade/debts");
				for(int ii=0; ii<dbtreps.length(); ii++){
						
					JSONObject objD = dbtreps.getJSONObject(ii);
					ContentValues cv = new ContentValues();
					cv.put("retail", objD.getString("clcode"));
					cv.put("docnum", objD.getString("dnum"));
					cv.put("did", objD.getString("did"));
					cv.put("docdate", dateBuilder.stringToLong(objD.getString("ddate")));
					cv.put("begindebt", objD.getDouble("dsum"));
					cv.put("debt", objD.getDouble("dbsum"));
					cv.put("user", objD.getString("ucode"));
					cv.put("territory", objD.getString("tcode"));
					getContentResolver().insert(uiDebt, cv);						
				}
				long curNow = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
				MTUtils mtu = new MTUtils();					    	
				mtu.setSystemParameter(cont, "lastupdatedbt", curNow);
			}
			// dbts replaces the debts of one territory: tcode and dreport must both be present
			// (dreport itself is not read), the old rows of that territory are deleted, and each
			// entry of dbt is inserted with that tcode. The timestamp is written even when dbt is
			// absent.
			if(!jsonData.isNull("dbts")){
				
				JSONObject dbts = jsonData.getJSONObject("dbts");

				if((!dbts.isNull("tcode"))&(!dbts.isNull("dreport"))) {

					String  tcode = dbts.getString("tcode");
					Uri uiDebt = Uri.parse("content://com.provider.mobitrade/debts");
					this.getContentResolver().delete(uiDebt,
						                             "territory = ?",
						                             new String[]{tcode});
					if(!dbts.isNull("dbt")) {
						JSONArray dbtr  = dbts.getJSONArray("dbt");
						for(int ri=0; ri<dbtr.length(); ri++){

							JSONObject debtObjects = dbtr.getJSONObject(ri);

							ContentValues cv = new ContentValues();
							cv.put("retail", debtObjects.getString("clcode"));
							cv.put("docnum", debtObjects.getString("dnum"));
							cv.put("did", debtObjects.getString("did"));
							cv.put("docdate", dateBuilder.stringToLong(debtObjects.getString("ddate")));
							cv.put("begindebt", debtObjects.getDouble("dsum"));
							cv.put("debt", debtObjects.getDouble("dbsum"));
							cv.put("user", debtObjects.getString("ucode"));
							cv.put("territory", tcode);
							getContentResolver().insert(uiDebt, cv);


						}
					}
				    long curNow = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
				    MTUtils mtu = new MTUtils();
					mtu.setSystemParameter(cont, "lastupdatedbt", curNow);

				}
			}

			
			// specprice replaces the whole table: all rows are deleted before the entries are
			// inserted.
			if(!jsonData.isNull("specprice")){
				JSONArray sp = jsonData.getJSONArray("specprice");
				Uri spri = Uri.parse("content://com.provider.mobitrade/specprice");
				this.getContentResolver().delete(spri, null, null);
				for(int ii=0; ii<sp.length(); ii++){
					JSONObject objS = sp.getJSONObject(ii);
					ContentValues cv = new ContentValues();
					cv.put("territory", objS.getString("tcode"));
					cv.put("price", objS.getString("pcode"));
					cv.put("retail", objS.getString("rcode"));
					cv.put("prioritet", objS.getInt("base"));
					
					this.getContentResolver().insert(spri, cv);
				}
			}
			// Territories upsert by sid and are stored with mode "1", the mode that
			// getStocksForAllTerritories and getDebtForAllTerritories select on, so each loaded
			// territory joins later stock and debt requests.
			if(!jsonData.isNull("territory")){
				JSONArray territors = jsonData.getJSONArray("territory");
				
				Uri uriTerritor = Uri.parse("content://com.provider.mobitrade/territory");
				for(int ii=0; ii<territors.length(); ii++){
					JSONObject territorObj = territors.getJSONObject(ii);
					Cursor curterritor = this.getContentResolver().query(uriTerritor,
							                          null, 
							                          "sid = ?",
							                          new String[]{territorObj.getString("uuid")}, null);

					cfData.add(new ConfirmData("territory", territorObj.getString("uuid")));

					ContentValues cvM = new ContentValues();
					cvM.put("sid", territorObj.getString("uuid"));
					cvM.put("code", territorObj.getString("code"));
					cvM.put("name", territorObj.getString("name"));
					cvM.put("store", territorObj.getString("storecode"));
					cvM.put("mode", "1");
					cvM.put("user", territorObj.getString("usercode"));
					cvM.put("sv", territorObj.getString("svcode"));
					cvM.put("gprice", territorObj.getString("gprice"));

					
					boolean FirstTime = true;
					if(curterritor.moveToFirst()){
						FirstTime = false;
					}	

					if(FirstTime){
						this.getContentResolver().insert(uriTerritor, cvM);
					}else{
						this.getContentResolver().update(uriTerritor, cvM, "sid = ?", new String[]{territorObj.getString("uuid")});
					}
					curterritor.close();
				}
			}

			// Price lists upsert by sid; the confirmation is added after the write rather than
			// before it.
			if(!jsonData.isNull("pricelists")){
				JSONArray pricelists = jsonData.getJSONArray("pricelists");
				
				Uri uriPricelist = Uri.parse("content://com.provider.mobitrade/pricelist");
				
				for(int i=0; i<pricelists.length(); i++){
					JSONObject pricelist = pricelists.getJSONObject(i);
					Cursor cpricel = this.getContentResolver().query(
										 uriPricelist,
			               			     null, 
			               			     "sid = ?",
			               			     new String[]{pricelist.getString("uuid")}, 
			               			     null);		
					ContentValues prlc = new ContentValues();
					prlc.put("code", pricelist.getString("code"));
					prlc.put("name", pricelist.getString("name"));
					prlc.put("sid", pricelist.getString("uuid"));
					if(cpricel.moveToFirst()){
						getContentResolver().update(uriPricelist, 
							 						prlc, 
							 						"sid = ?", 
							 						new String[]{pricelist.getString("uuid")});
					} else {

						getContentResolver().insert(uriPricelist, prlc);
					}
					cpricel.close();

					cfData.add(new ConfirmData("pricelists", pricelist.getString("uuid")));
				}
			}

            if(!jsonData.isNull("prices")){
                int ss = 500;
                if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }
                JSONObject objprice = jsonData.getJSONObject("prices");
                Intent intUp = new Intent(INFO_UPDATED);
                // The number shown is objprice.length(), the count of keys in the prices object,
                // not the number of prices.
                intUp.putExtra("infostatus", "Загрузка цен ("+String.valueOf(objprice.length())+")");
                this.cont.sendBroadcast(intUp);

                try {
                    getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                } catch (Exception ex) {

                }


                Uri uriPrice = Uri.parse("content://com.provider.mobitrade/price");

                int szM = ss;
                // "full" deletes all rows of each price type named in tprs, then inserts every prc
                // row with no lookup and no progress updates. "nonfull" upserts each price and
                // good pair, broadcasts progress and may set needUpdatePrices from the object's
                // own sizeismax.
                if (!objprice.isNull("mode")) {
                    String mode = objprice.getString("mode");
                    if (mode.equals("full")) {
                        if (!objprice.isNull("tprs")) {
                            JSONArray prsdelar = objprice.getJSONArray("tprs");
                            for (int ii = 0; ii < prsdelar.length(); ii++) {
                                JSONObject prsobj = prsdelar.getJSONObject(ii);
                                getContentResolver().delete(uriPrice, "price = ?", new String[]{prsobj.getString("code")});
                            }
                        }
                        if (!objprice.isNull("prc")) {
                            JSONArray barrStock = objprice.getJSONArray("prc");
                            int ii = 0;
                            while (!(ii >= barrStock.length())) {
                                JSONObject objStocks = barrStock.getJSONObject(ii);
                                cfData.add(new ConfirmData("price", objStocks.getString("id")));
                                ContentValues cv = new ContentValues();
                                cv.put("price", objStocks.getString("pcode"));
                                cv.put("good", objStocks.getString("gcode"));
                                cv.put("value", objStocks.getDouble("price"));
                                // acreate 0 marks a row received from the server. checkDB inserts
                                // missing pairs with acreate 1, stamps them with the time of each
                                // request, and only selects rows with acreate above 0, so server
                                // rows stay out of those requests.
                                cv.put("acreate", nullint);
                                this.getContentResolver().insert(uriPrice, cv);
                                ii++;

                            }
                        }
                    } else if (mode.equals("nonfull")) {
                        if (!objprice.isNull("prc")) {
                            JSONArray barrPrice = objprice.getJSONArray("prc");
                            int ii = 0;
                            while (!(ii >= barrPrice.length())) {
                                JSONObject objStocks = barrPrice.getJSONObject(ii);

                                Cursor curStk = this.getContentResolver().query(uriPrice, null, "price = ? AND good = ?", new String[]{objStocks.getString("pcode"), objStocks.getString("gcode")}, null);

                                LogUtil.log("prs " + objStocks.getString("pcode") + " " + objStocks.getString("gcode"));
                                cfData.add(new ConfirmData("price", objStocks.getString("id")));
                                ContentValues cv = new ContentValues();

                                cv.put("price", objStocks.getString("pcode"));
                                cv.put("good", objStocks.getString("gcode"));
                                cv.put("value", objStocks.getDouble("price"));
                                cv.put("acreate", nullint);

                                if (curStk.moveToFirst()) {
                                    getContentResolver().update(uriPrice, cv, "price = ? AND good = ?", new String[]{objStocks.getString("pcode"), objStocks.getString("gcode")});
                                } else {

                                    this.getContentResolver().insert(uriPrice, cv);
                                }
                                curStk.close();

                                progress++;
                                if (progress > szM) {
                                    szM += 100;
                                }

                                in.putExtra("progress", progress);
                                in.putExtra("max", szM);
                                sendBroadcast(in);
                                ii++;

                            }
                            if (!objprice.isNull("sizeismax")) {
                                if (objprice.getString("sizeismax").equals("1")) {
                                    needUpdatePrices = true;
                                }
                            }
                        }
                    }
                }
                MainActivity.longOperPrices+=szM;

                try {
                    getContentResolver().query(URIrawquery, null, "Comit", null, null).close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // A sale confirmation with status 0 and a 36-character docid sets status 5 and queues
            // UpdateSales for that document; any other case only stores the comment. Both paths
            // clear targstatus, which takes the document out of sendSales' selection.
            if(!jsonData.isNull("salesconf")){
				JSONObject sc = jsonData.getJSONObject("salesconf");			
            	if((!sc.isNull("docid"))&(!sc.isNull("status"))&(!sc.isNull("comment"))){
            		String docid = sc.getString("docid").trim();
            		String cmnt  = sc.getString("comment").trim();
            		int stat  = sc.getInt("status");
            		if((stat==0)&(docid.length()==36)){
                    	Uri saledocs = Uri.parse("content://com.provider.mobitrade/saledocs");
                    	ContentValues cv = new ContentValues();
                    	cv.put("targstatus", nullint);
                    	cv.put("status", 5);
                    	cv.put("result", cmnt);
                    	this.getContentResolver().update(saledocs, cv, "iddoc = ?", new String[]{docid});
                    	RunExchange run = new RunExchange();
                    	
                    	run.addQuenie(this.cont, "", "UpdateSales", MainActivity.terCode, 0, 0, 0, docid, "");
                    	cont.sendBroadcast(new Intent(QUENIED_CHANGED));

            		}else{
                    	Uri saledocs = Uri.parse("content://com.provider.mobitrade/saledocs");
                    	ContentValues cv = new ContentValues();
                    	cv.put("result", cmnt);
                    	cv.put("targstatus", nullint);
                    	this.getContentResolver().update(saledocs, cv, "iddoc = ?", new String[]{docid});
            			
            		}
            	}
			}         
            // Sales upsert into saledocs by iddoc. An empty backtype is stored as "0", which keeps
            // the document out of checkOldSales' backtype <> 0 test unless its status is 2.
            if(!jsonData.isNull("sales")){
				JSONArray saledocs = jsonData.getJSONArray("sales");
			
				for(int ii=0; ii<saledocs.length(); ii++){
    				JSONObject objS = saledocs.getJSONObject(ii);
        			Cursor sale = this.getContentResolver().query(URIrawquery, 
                                                                  null, 
                                                                  "SELECT iddoc FROM saledocs WHERE iddoc = ?", 
                                                                  new String[]{objS.getString("docid")}, 
                                                                  null);
    				ContentValues cv = new ContentValues();
    				cv.put("iddoc", objS.getString("docid"));
    				cv.put("nomberdoc", objS.getString("number"));
    				cv.put("datedoc", dateBuilder.stringToLong(objS.getString("data")));
    				cv.put("orderdoc", objS.getString("order"));
    				cv.put("retail", objS.getString("rid"));
    				cv.put("price", objS.getString("pid"));
    				cv.put("territory", objS.getString("tid"));
    				cv.put("store", objS.getString("sid"));
    				cv.put("summadoc", objS.getDouble("sum"));
    				cv.put("cons", objS.getString("cons"));
    				cv.put("osnzakaz", objS.getString("masterid"));
    				cv.put("status", objS.getInt("status"));
    				String bt = objS.getString("backtype");
    				if(bt.isEmpty()){
    					bt = "0";
    				}
    				cv.put("backtype", bt);
    				cv.put("gps", objS.getString("place"));
    				Uri uriSaledock = Uri.parse("content://com.provider.mobitrade/saledocs");
    				if(!sale.moveToFirst()){
	    				this.getContentResolver().insert(uriSaledock, cv);
    				}else{
	    				this.getContentResolver().update(uriSaledock, cv, "iddoc = ?", new String[]{objS.getString("docid")});
	    			}
	    			sale.close();

                    cfData.add(new ConfirmData("sales", objS.getString("docid")));

                }
            }

			// Each order is stored in three steps: find or create the visit it belongs to, upsert
			// the document by docid with that visit id, and rebuild its lines. The status text
			// counts the orders in this reply.
			if(!jsonData.isNull("orders")){
				Uri orderdocs = Uri.parse("content://com.provider.mobitrade/documents");
				JSONArray order = jsonData.getJSONArray("orders");
				Intent intUp = new Intent(INFO_UPDATED);
				intUp.putExtra("infostatus", "Загрузка заказов ("+String.valueOf(order.length())+")");
				cont.sendBroadcast(intUp);
			
				for(int i=0; i<order.length(); i++){
					JSONObject objS = order.getJSONObject(i);
        			long datIn;
        			long datOut;
					// datein and dateout both default to the order's data date; the optional
					// datein and dateout fields override them.
					datIn = dateBuilder.stringToLong(objS.getString("data"));
					datOut = dateBuilder.stringToLong(objS.getString("data"));
					if(!objS.isNull("datein")){
						datIn = dateBuilder.stringToLong(objS.getString("datein"));
					}
				
					if(!objS.isNull("dateout")){
						datOut = dateBuilder.stringToLong(objS.getString("dateout"));
					}

				
					long datein    = datIn;
					long dateout   = datOut;
					String rid     = objS.getString("rid");
					String tid     = objS.getString("tid");
					Uri vcln = Uri.parse("content://com.provider.mobitrade/vcln");
                
                    String sel = "";
                    String [] selAr;
                    // A given idvisit finds the visit directly; otherwise any visit of the same
                    // client and territory whose datein falls on the order's day matches, and the
                    // first match is used.
                    if(!objS.isNull("idvisit")) {
                        sel    = "idvisit = ?";
                        selAr   = new String[]{objS.getString("idvisit")};
                        
                    }else {
                        sel = "retail = ? AND territory = ? AND datein >= ? AND datein <= ?";
				        selAr   = new String[]{rid, tid, String.valueOf(dateBuilder.getBeginOfDay(datein)), String.valueOf(dateBuilder.getEndOfDay(datein))};
                    }                


					Cursor crvizit = this.getContentResolver().query(vcln,
                                                                     null, 
                                                                     sel, 
                                                                     selAr,
                                                                     null);
					int lastid=0;

					if(crvizit.moveToFirst()){
						lastid = crvizit.getInt(crvizit.getColumnIndex("_id"));
						long datinn = crvizit.getLong(crvizit.getColumnIndex("datein"));
						long datoutn= crvizit.getLong(crvizit.getColumnIndex("dateout"));
						
						// An existing visit is only widened: with a stored range 10:00–10:30 and
						// an order from 09:50 to 10:20, datein moves to 09:50 and dateout stays at
						// 10:30.
						if(datinn>datein){
							ContentValues cvdat = new ContentValues();
							cvdat.put("datein", datein);

							this.getContentResolver().update(vcln, cvdat, "_id = "+lastid, null);
						}
						if(datoutn<dateout){
							ContentValues cvdat = new ContentValues();
							cvdat.put("dateout", dateout);
							this.getContentResolver().update(vcln, cvdat, "_id = "+lastid, null);
						}
					
					}else{
						ContentValues cvdat = new ContentValues();
						cvdat.put("retail", rid);
						cvdat.put("territory", tid);
						cvdat.put("datein", datein);
						cvdat.put("dateout", dateout);
                        if(objS.isNull("idvisit")) {
                            cvdat.put("idvisit", UUID.randomUUID().toString());


                        } else {
                            cvdat.put("idvisit", objS.getString("idvisit"));
                            
                        }
						// The provider must return a URI ending in the numeric row id; parseInt of
						// its last segment gives the visit id stored on the order, and a
						// non-numeric segment throws and fails the reply.
						Uri uvcln = this.getContentResolver().insert(vcln, cvdat);
						lastid = Integer.parseInt(uvcln.getLastPathSegment());
					}						
					crvizit.close();

					Cursor docum = this.getContentResolver().query(
						                orderdocs, 
						                null, 
						                "docid = ?", 
						                new String[]{objS.getString("docid")}, 
						                null);
        			ContentValues cv = new ContentValues();
        			cv.put("retail", objS.getString("rid"));
        			cv.put("price", objS.getString("pid"));
        			cv.put("territory", objS.getString("tid"));
        			cv.put("docid", objS.getString("docid"));
        			cv.put("nomerzakaza", objS.getString("number"));
        			cv.put("datazakaza", dateBuilder.stringToLong(objS.getString("datedelivery")));
        			cv.put("summazakaza", objS.getDouble("sum"));
        			cv.put("cons", objS.getString("cons"));
        			cv.put("schetfactura", objS.getString("inv"));
        			cv.put("promo", objS.getString("promocode"));
        			cv.put("osnzakaz", objS.getString("masterid"));
        			cv.put("status", objS.getInt("status"));
        			cv.put("targstatus", nullint);
        			cv.put("delivstatus", objS.getInt("delivstatus"));
        			cv.put("visit", lastid);
        			cv.put("datein", datIn);
        			cv.put("dateout", datOut);
        			// has() is true for a key that holds JSON null, and getInt or getDouble then
        			// throws, so optional fields must be absent rather than null for the defaults
        			// to apply.
        			if(objS.has("promochecked")){
        				cv.put("checked", objS.getInt("promochecked"));
					} else {
        				cv.put("checked", nullint);
					}
        			if(objS.has("dscsum")){
        				cv.put("summaskidki", objS.getDouble("dscsum"));
					} else {
        				cv.put("summaskidki", nullint);
					}
        			if(objS.has("basesum")){
        				cv.put("summabezskidki", objS.getDouble("basesum"));
					} else {
        				cv.put("summabezskidki", nullint);
					}
        			if(objS.has("comment")){
        				cv.put("comment", objS.getString("comment"));
					}
        			if(objS.has("delivdate")){
        				cv.put("delivdate", dateBuilder.stringToLong(objS.getString("delivdate")));
					} else {
        				cv.put("delivdate", nullint);
					}
        			if(objS.has("delivnom")){
        				cv.put("delivnom", objS.getString("delivnom"));
					}else{
        				cv.put("delivnom", "");
					}

					if(objS.has("dsc")){
        				cv.put("allowdiscount", objS.getInt("dsc"));
					} else {
        				cv.put("allowdiscount", nullint);
					}
        			if(objS.has("place")){
        				cv.put("geogps", objS.getString("place"));
					} else {
        				cv.put("geogps", "");
					}
        			if(objS.has("outofroute")){
        				cv.put("outofroute", objS.getInt("outofroute"));
					} else {
        				cv.put("outofroute", nullint);
					}


        			if(!docum.moveToFirst()){
        				getContentResolver().insert(orderdocs, cv);
        			} else {
        				getContentResolver().update(orderdocs, cv, "docid = ?", new String[]{objS.getString("docid")});
        			}
	        		docum.close();

		        	// The lines belong to the vizits row with this docid. When none exists
		        	// zakazcod stays -1, the delete runs with -1, and no lines are inserted
		        	// because of the zakazcod >= 0 test.
		        	int zakazcod=-1;
        		
	        		Cursor zk = getContentResolver().query(URIrawquery, null, "Select _id From vizits WHERE docid = ?", new String[]{objS.getString("docid")}, null);
    	    		if(zk.moveToFirst()){
					zakazcod=zk.getInt(zk.getColumnIndex("_id"));
					}
					zk.close();
					Uri goodzakaz = Uri.parse("content://com.provider.mobitrade/doccontents");
					getContentResolver().delete(goodzakaz, "zakazcode="+zakazcod, null);
					if(!objS.isNull("goods") & (zakazcod>=0)){
						JSONArray gdsj = objS.getJSONArray("goods");
						int ii = 0;
						while(!(ii>=gdsj.length())){
							JSONObject objG = gdsj.getJSONObject(ii);
                	    	ContentValues cvv = new ContentValues();
                	    	cvv.put("zakazcode", zakazcod);
                	    	cvv.put("good", objG.getString("nom"));
                	    	cvv.put("territory", objS.getString("tid"));
                	    	cvv.put("zakaz", objG.getDouble("qty"));
                	    	cvv.put("price", objG.getDouble("prs"));
                	    	if(objG.has("dsc")) {
                	    	    cvv.put("discount", objG.getDouble("dsc"));
                	        } else{
                	    	    cvv.put("discount", (double)0);
                	        }

                	    	getContentResolver().insert(goodzakaz, cvv);
                	    	ii++;
						}
					}
					cfData.add(new ConfirmData("order", objS.getString("docid")));
				}
            }
			if(!jsonData.isNull("orderconf")){
				JSONObject sc = jsonData.getJSONObject("orderconf");			
            	// orderconf needs firstid, secondid, status and comment; the ids are trimmed
            	// before their lengths are tested.
            	if((!sc.isNull("firstid"))&(!sc.isNull("secondid"))&(!sc.isNull("status"))&(!sc.isNull("comment"))){
            		String firstid = sc.getString("firstid").trim();
            		String secondid= sc.getString("secondid").trim();
            		String cmnt  = sc.getString("comment").trim();
            		int stat  = sc.getInt("status");
					// When the server assigns a different 36-character id, the document is renamed
					// from firstid to secondid, and every row whose osnzakaz pointed at firstid
					// follows, so the links checkDB resolves through osnzakaz stay intact.
					if((firstid.length()==36) & (secondid.length()==36) & (!firstid.equals(secondid))){
						Uri docs = Uri.parse("content://com.provider.mobitrade/documents");
						ContentValues cv = new ContentValues();
						cv.put("docid", secondid);
						this.getContentResolver().update(docs, cv, "docid = ?", new String[]{firstid});
						cv.clear();
						cv.put("osnzakaz", secondid);
						this.getContentResolver().update(docs, cv, "osnzakaz = ?",new String[]{firstid});
						firstid = secondid;
					}
            		// Status 0 accepts the order under the new id: it sets status 5, adjusts stock
            		// through updateStock and queues UpdateOrder. Any other outcome writes the
            		// comment to the row with firstid (the new id once renamed) and queues a stock refresh.
            		if((stat==0)&(secondid.length()==36)){
                    	Uri documents = Uri.parse("content://com.provider.mobitrade/documents");
                    	ContentValues cv = new ContentValues();
                    	cv.put("targstatus", nullint);
                    	cv.put("status", 5);
                    	cv.put("result", cmnt);
                    	this.getContentResolver().update(documents, cv, "docid = ?", new String[]{secondid});
						updateStock(secondid);
                    	RunExchange run = new RunExchange();
						run.addQuenie(this.cont, "", "UpdateOrder", MainActivity.terCode, 0, 0, 0, secondid, "");
                    	cont.sendBroadcast(new Intent(QUENIED_CHANGED));

            		}else{
                    	Uri documents = Uri.parse("content://com.provider.mobitrade/documents");
                    	ContentValues cv = new ContentValues();
						cv.put("result", cmnt);
                    	cv.put("targstatus", nullint);
                    	this.getContentResolver().update(documents, cv, "docid = ?", new String[]{firstid});
                    	RunExchange run = new RunExchange();
						run.addQuenie(this.cont, "", "UpdateStocks", MainActivity.terCode, 0, 0, 0, "", "");
                    	cont.sendBroadcast(new Intent(QUENIED_CHANGED));

            		}
            	}
			} 
			// cashconf applies only to a 36-character docid. status is copied only when it is 1, 2
			// or 3, while in every case targstatus is cleared, the comment stored and UpdatePKO
			// queued for that document.
			if(!jsonData.isNull("cashconf")){
				JSONObject sc = jsonData.getJSONObject("cashconf");			
            	if((!sc.isNull("docid"))&(!sc.isNull("status"))&(!sc.isNull("comment"))){
            		String docid = sc.getString("docid").trim();
            		String cmnt  = sc.getString("comment").trim();
            		int stat  = sc.getInt("status");
            		if(docid.length()==36){
                    	Uri pko = Uri.parse("content://com.provider.mobitrade/pko");
                    	ContentValues cv = new ContentValues();
                    	cv.put("targstatus", nullint);
            			if((stat==1)|(stat==2)|(stat==3)){
                    		cv.put("status", stat);
            			}
                    	cv.put("result", cmnt);
                    	this.getContentResolver().update(pko, cv, "idpko = ?", new String[]{docid});
    					RunExchange run = new RunExchange();
						run.addQuenie(this.cont, "", "UpdatePKO", MainActivity.terCode, 0, 0, 0, docid, "");
                    	cont.sendBroadcast(new Intent(QUENIED_CHANGED));

            		}
            	}
			}         

			// spdate replaces the specdate table from scratch and confirms each entry by id.
			if(!jsonData.isNull("spdate")){
				Uri usd = Uri.parse("content://com.provider.mobitrade/specdate");
				this.getContentResolver().delete(usd, null, null);
				JSONArray ajs = jsonData.getJSONArray("spdate");
				for(int ii=0; ii<ajs.length(); ii++){
					JSONObject jp = ajs.getJSONObject(ii);
	
                    cfData.add(new ConfirmData("spdate", jp.getString("id")));

					ContentValues cv = new ContentValues();
					cv.put("datenow", dateBuilder.stringToLong(jp.getString("datecol")));
                         
					cv.put("dateneed", dateBuilder.stringToLong(jp.getString("datedel")));
					cv.put("prioritet", jp.getInt("primary"));
				
					this.getContentResolver().insert(usd, cv);
				}
			}
			// spcons replaces the spiskons table; each row is confirmed with an empty code, so the
			// server gets one entry per row but no ids.
			if(!jsonData.isNull("spcons")){
				Uri usd = Uri.parse("content://com.provider.mobitrade/spiskons");
				this.getContentResolver().delete(usd, null, null);
				JSONArray ajs = jsonData.getJSONArray("spcons");
				for(int ii=0; ii<ajs.length(); ii++){
					JSONObject jp = ajs.getJSONObject(ii);
            		ContentValues cv = new ContentValues();
            		cv.put("retail", jp.getString("rcode"));
            		cv.put("territory", jp.getString("tcode"));
            		cv.put("dateset", dateBuilder.stringToLong(jp.getString("dset")));
            		cv.put("datestart", dateBuilder.stringToLong(jp.getString("din")));
            		cv.put("datestop", dateBuilder.stringToLong(jp.getString("dout")));
            		cv.put("day", jp.getInt("day"));
            		cv.put("docum", jp.getInt("doc"));
            		getContentResolver().insert(usd, cv);
	
                    cfData.add(new ConfirmData("spcons", ""));

				}
			}

            // For each promo its goods list, keyed by uuid, is deleted and reinserted, then the
            // header upserts by uuid and territory. The goods delete ignores territory, so entries
            // for the same uuid in two territories share one list and the later entry's goods
            // remain.
            if(!jsonData.isNull("promo")) {
				JSONArray ajs = jsonData.getJSONArray("promo");
				
				Uri usd = Uri.parse("content://com.provider.mobitrade/promoakcii");
				Uri usdGoods = Uri.parse("content://com.provider.mobitrade/akciigoods");
				
				for(int ii=0; ii<ajs.length(); ii++){
					JSONObject jp = ajs.getJSONObject(ii);
					Cursor cupd = this.getContentResolver().query(usd, 
						                        null, 
						                        "sid = ? AND territory = ?", 
						                        new String[]{jp.getString("uuid"), jp.getString("tcode")}, 
						                        null);		

					getContentResolver().delete(usdGoods, "idakcii = ?", new String[]{jp.getString("uuid")});
					JSONArray goodsArray = null;
					if(!jp.isNull("goods")) {
						goodsArray = jp.getJSONArray("goods");
						for(int jj=0; jj<goodsArray.length(); jj++) {
							JSONObject jg = goodsArray.getJSONObject(jj);
							ContentValues goodcv = new ContentValues();
							goodcv.put("idakcii", jp.getString("uuid"));
							goodcv.put("gcode", jg.getString("gcode"));
							getContentResolver().insert(usdGoods, goodcv);
						}
					}
					
					ContentValues cv = new ContentValues();
					cv.put("code", jp.getString("code"));
					cv.put("name", jp.getString("name"));
					cv.put("territory", jp.getString("tcode"));
					cv.put("datestart", dateBuilder.stringToLong(jp.getString("din")));
					cv.put("datestop", dateBuilder.stringToLong(jp.getString("dout")));
					cv.put("sid", jp.getString("uuid"));
					if(cupd.moveToFirst()){
						getContentResolver().update(usd, cv, "sid = ? AND territory = ? ", new String[]{jp.getString("uuid"), jp.getString("tcode")});
				    } else {
				    	getContentResolver().insert(usd, cv);
				    }
					cupd.close();

                    cfData.add(new ConfirmData("promo", jp.getString("uuid")));
                }
            }

			// Stores upsert by sid into sklad; insertStore below writes to the same URI with other
			// column names.
			if(!jsonData.isNull("stores")){
				JSONArray stores = jsonData.getJSONArray("stores");
				Uri uriStores = Uri.parse("content://com.provider.mobitrade/sklad");
				for(int ii=0; ii<stores.length(); ii++){
					JSONObject st = stores.getJSONObject(ii);
					Cursor curstor = this.getContentResolver().query(uriStores, 
							                         null, 
							                         "sid = ?", 
							                         new String[]{st.getString("uuid")}, 
							                         null);

                    cfData.add(new ConfirmData("stores", st.getString("uuid")));

                    ContentValues cst = new ContentValues();
					cst.put("code", st.getString("code"));
					cst.put("name", st.getString("name"));
					cst.put("user", st.getString("user"));
					cst.put("sid", st.getString("uuid"));
					if(curstor.moveToFirst()){
						getContentResolver().update(uriStores, cst, "sid = ?", 
								new String[]{st.getString("uuid")});
					} else {

						this.getContentResolver().insert(uriStores, cst);
					}
					curstor.close();
				}
			}

			// Users upsert by sid with code and name.
			if(!jsonData.isNull("users")){
				JSONArray apUser = jsonData.getJSONArray("users");
				Uri validUsers = Uri.parse("content://com.provider.mobitrade/users");
				for(int u=0; u<apUser.length(); u++){
					JSONObject usObj = apUser.getJSONObject(u);
					Cursor cuser = getContentResolver().query(
					        validUsers, 
					        null, 
					        "sid = ?", 
					        new String[]{usObj.getString("uuid")}, 
					        null);						
					ContentValues cuserV = new ContentValues();
					cuserV.put("code", usObj.getString("code"));
					cuserV.put("name", usObj.getString("name"));
					cuserV.put("sid", usObj.getString("uuid"));
					if(cuser.moveToFirst()){
						getContentResolver().update(validUsers, cuserV, "sid = ?", 
								                    new String[]{usObj.getString("uuid")}
									   );
					} else {
						getContentResolver().insert(validUsers, cuserV);
					}
					cuser.close();
				}
			}

            // Cash desks upsert by kid, the code from the reply.
            if(!jsonData.isNull("kassy")){
                JSONArray akass = jsonData.getJSONArray("kassy");
                Uri suri = Uri.parse("content://com.provider.mobitrade/kassy");
                for(int i=0; i<akass.length(); i++){
                    JSONObject kj = akass.getJSONObject(i);
                    String code = kj.getString("code");
                    String names= kj.getString("name");
                    Cursor curKassa = getContentResolver().query(suri, null, "kid = ? ", new String[]{code}, null);

                    ContentValues cvK = new ContentValues();
                    cvK.put("kid", code);
                    cvK.put("name", names);
                    if(curKassa.moveToFirst()){
                        getContentResolver().update(suri, cvK, "kid = ? ", new String[]{code});

                    } else {

                        getContentResolver().insert(suri, cvK);
                    }
                    curKassa.close();
                }
            }
            // Cash documents upsert by idpko with an empty result. Here sizeismax is read before
            // the loop and sets needUpdateCash, which repeats cashgetdoc in getDataFromOffice.
            if(!jsonData.isNull("cash")){
                LogUtil.log("jsT Orders");
                Uri cashUri = Uri.parse("content://com.provider.mobitrade/pko");

                int ss = 500;
                if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }
                int szM = ss;
                if(!jsonData.isNull("sizeismax")) {
                    if (jsonData.getString("sizeismax").equals("1")) {
                        needUpdateCash = true;
                    }
                }

                JSONArray pko = jsonData.getJSONArray("cash");
                for(int i = 0; i<pko.length(); i++){
                    JSONObject pk = pko.getJSONObject(i);
                    Cursor cpk = this.getContentResolver().query(cashUri, null, "idpko = ?", new String[]{pk.getString("docid")}, null);

                    ContentValues cvp = new ContentValues();
                    cvp.put("idpko", pk.getString("docid"));
                    cvp.put("nomerpko", pk.getString("number"));
                    cvp.put("datapko", dateBuilder.stringToLong(pk.getString("date")));
                    cvp.put("retail",  pk.getString("rid"));
                    cvp.put("territory", pk.getString("tid"));
                    cvp.put("kassa", pk.getString("kid"));
                    cvp.put("summapko", pk.getDouble("sum"));
                    cvp.put("status", pk.getInt("status"));
                    cvp.put("result", "");
                    cvp.put("osdocid", pk.getString("osdocid"));
                    cvp.put("osdocnom", pk.getString("osdocnom"));
                    cvp.put("osdocdata", dateBuilder.stringToLong(pk.getString("osdocdate")));
                    cvp.put("osdogovor", "");


                    if(!cpk.moveToFirst()){
                        this.getContentResolver().insert(cashUri, cvp);
                    } else {
                        this.getContentResolver().update(cashUri, cvp, "idpko = ?", new String[]{pk.getString("docid")});
                    }
                    cpk.close();

                    progress++;
                    if(progress>szM){
                        szM+=100;
                    }

                    in.putExtra("progress", progress);
                    in.putExtra("max", szM);
                    sendBroadcast(in);

                    cfData.add(new ConfirmData("cash", pk.getString("docid")));
                }
            }

            // Single-record sections are exclusive in the order saledoc, order, store; only the
            // first two can make the result false, and a reply with none of them returns true.
            boolean result = true;
            if(!jsonData.isNull("saledoc")) {
    			result = insertSales(jsonData.getJSONObject("saledoc"));
            } else if(!jsonData.isNull("order")){
    			result = insertOrder(jsonData.getJSONObject("order"));
            }else if(!jsonData.isNull("store")){
    			insertStore(jsonData.getJSONObject("store"));
			}
            // Sends the confirmations of this reply, together with any left over from earlier
            // replies that failed part-way.
            cData();
            return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}


	/**
	 * sayStatus and sayToast broadcast through cont, so worker threads can call them directly.
	 */
	private void sayStatus(String info)
	{
		Intent intent = new Intent(INFO_UPDATED);
		intent.putExtra("infostatus", info);
		cont.sendBroadcast(intent);
	}

	private void sayToast(String info)
	{
		Intent intent = new Intent(TOAST_UPDATED);
		intent.putExtra("message", info);
		cont.sendBroadcast(intent);
	}

	/**
	 * Upserts one store from a single store reply, keyed on skladcode with the columns skladcode,
	 * skladname and usercode rather than the sid-based columns of the stores section. parseLineWS
	 * does not read a result from it, so it counts as success unless a getString throws.
	 */
	private void insertStore(JSONObject jbdy) throws JSONException
	{
		ContentValues cv = new ContentValues();
		Cursor cursor;
		Uri ur = Uri.parse("content://com.provider.mobitrade/sklad");
		cursor = getContentResolver().query(ur, null, "skladcode = ?", new String[] { jbdy.getString("code") }, null);
		LogUtil.log("resp1 insert Skald2");
		cv.put("skladcode", jbdy.getString("code"));
		cv.put("skladname", jbdy.getString("name"));
		cv.put("usercode", jbdy.getString("usercode"));

		if (cursor.moveToFirst())
		{
			getContentResolver().update(ur, cv, "skladcode = ?", new String[] { jbdy.getString("code") });
			LogUtil.log("resp1 insert Skald30");
		}
		else
		{
			getContentResolver().insert(ur, cv);
			LogUtil.log("resp1 insert Skald31");
		}
		LogUtil.log("resp1 insert Skald3");
		cursor.close();
	}


	/**
	 * Upserts one good by sid, with getCount deciding between insert and update. Every call sets
	 * needUpdateIerarh, so any nomenclature load makes the next checkDB rebuild the group tree.
	 */
	private void insertNomenclature(String ncode, String nname, String nparent, String nunit, int nisgroup, String nartikul, String nbarcode, String sid)
	{
		String nnparent = nparent;
		// items without a parent, except the root itself, are attached to the empty-GUID parent
		if (nparent.equals("") && !ncode.equals("mtgroot"))
		{
			nnparent = "00000000-0000-0000-0000-000000000000";
		}
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("name", nname);
		cv.put("code", ncode);
		cv.put("parent", nnparent);
		cv.put("unit", nunit);
		cv.put("artikul", nartikul);
		cv.put("barcode", nbarcode);
		cv.put("isgroup", nisgroup);
		Cursor cursor;
		Uri ur = Uri.parse("content://com.provider.mobitrade/nomenclature");
		cursor = getContentResolver().query(ur, null, "sid = ?", new String[] { sid }, null);
		if (cursor.getCount() == 0)
		{
			getContentResolver().insert(ur, cv);

		}
		else
		{
			cursor.moveToFirst();
			getContentResolver().update(ur, cv, "sid = ?", new String[] { sid });
		}
		cursor.close();
		needUpdateIerarh = true;
	}


	/**
	 * "osnovnoi" is 1 when nbasic is "1", the localized da string, "yes" or "true" in any letter
	 * case, and 0 otherwise; an existing row is updated through its own _id URI.
	 */
	public void insertPriceList(String ncode, String nname, String nbasic)
	{
		ContentValues cv = new ContentValues();
		cv.put("pricecode", ncode);
		cv.put("pricename", nname);
		if (nbasic.equals("1") | nbasic.equalsIgnoreCase(getString(R.string.da)) | nbasic.equalsIgnoreCase("yes")
			| nbasic.equalsIgnoreCase("true"))
		{
			cv.put("osnovnoi", 1);
		}
		else
		{
			cv.put("osnovnoi", 0);
		}
		Cursor cursor;
		Uri ur = Uri.parse("content://com.provider.mobitrade/pricelist");
		cursor = getContentResolver().query(ur, null, "pricecode = ?", new String[] { ncode }, null);
		if (cursor.getCount() == 0)
		{
			getContentResolver().insert(ur, cv);
		}
		else
		{
			int id;
			Uri uri;
			cursor.moveToFirst();
			id = cursor.getInt(cursor.getColumnIndex("_id"));
			uri = Uri.parse("content://com.provider.mobitrade/pricelist/" + String.valueOf(id));
			getContentResolver().update(uri, cv, null, null);
		}
		cursor.close();

	}


	/**
	 * Removes reserve rows whose zakazcode is not a visit with status 1 or 2.
	 */
	public void updateReserv()
	{
		Uri ur;
		ur = Uri.parse("content://com.provider.mobitrade/reserv");
		getContentResolver().delete(ur, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 1 OR  vizits.status = 2)", null);

	}

    /**
     * Fills gaps between tables. Territories missing for sale, cash, visit and (in fmode 2) debt
     * rows are fetched with one request each, while missing clients, goods and price types go in
     * batches of up to 102 ids, and a larger backlog queues another CheckDB. It also links promo
     * orders to their masters, adds zero stock rows and zero-price placeholders, requests prices
     * for due placeholders, rebuilds nomgroup when needed, and removes old or foreign sale
     * documents.
     */
    private void checkDB() {

        Intent intent = new Intent(INFO_UPDATED);
        intent.putExtra("infostatus", getString(R.string.idetkontroldannykh));
        cont.sendBroadcast(intent);

        createVisitsFromOrders();

        ArrayList<String> ttp = new ArrayList<>();

        ArrayList<String> goods = new ArrayList<>();

        ArrayList<String> tps = new ArrayList<>();

        if (MainActivity.fmode == 1) {
            MTUtils utils = new MTUtils();
            String my = utils.getSystemParameterStr(cont, "usercode").trim();
            // In fmode 1, a known user code without any territory row triggers getterritoryforuser
            // before the territory checks below.
            if (my.length() > 0) {
                Uri raw = Uri.parse("content://com.provider.mobitrade/rawquery");
                Cursor cc = getContentResolver().query(raw, null, "SELECT * FROM territory WHERE user = ? ", new String[]{my}, null);
                // no territory known for the current user yet
                if (!cc.moveToFirst()) getTerritoryForUser();
                cc.close();
            }
        }


        Cursor saleTerritories = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM saledocs WHERE territory not in (SELECT sid FROM territory)", null, null);
        if (saleTerritories.moveToFirst()) {
            int ct = saleTerritories.getColumnIndex("territory");
            do {

                intent.putExtra("infostatus", getString(R.string.kontrolspravochnikatp));
                cont.sendBroadcast(intent);

                // Only ids whose trimmed length is 36 are requested; each missing territory costs
                // one getterritorybyid call, whose reply parseLineWS stores as usual.
                if (saleTerritories.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                    goToWS("getterritorybyid", "id", saleTerritories.getString(ct));
                }
            } while (saleTerritories.moveToNext());
        }
        saleTerritories.close();

        Cursor pkoTerritories = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM pko WHERE territory not in (SELECT sid FROM territory)", null, null);
        if (pkoTerritories.moveToFirst()) {
            int ct = pkoTerritories.getColumnIndex("territory");
            do {

                intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikatp));
                cont.sendBroadcast(intent);

                if (pkoTerritories.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                    goToWS("getterritorybyid", "id", pkoTerritories.getString(ct));
                }
            } while (pkoTerritories.moveToNext());
        }
        pkoTerritories.close();

        Cursor visitTerritories = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM vizits WHERE territory not in (SELECT sid FROM territory)", null, null);
        if (visitTerritories.moveToFirst()) {
            int ct = visitTerritories.getColumnIndex("territory");
            do {

                intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikatp));
                cont.sendBroadcast(intent);

                if (visitTerritories.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                    goToWS("getterritorybyid", "id", visitTerritories.getString(ct));
                }
            } while (visitTerritories.moveToNext());
        }
        visitTerritories.close();

        // Territories referenced by debts are only checked in fmode 2.
        if (MainActivity.fmode == 2) {
            Cursor debtTerritories = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM debts WHERE territory not in (SELECT sid FROM territory)", null, null);
            if (debtTerritories.moveToFirst()) {
                int ct = debtTerritories.getColumnIndex("territory");
                do {

                    intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikatp));
                    cont.sendBroadcast(intent);

                    if (debtTerritories.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                        goToWS("getterritorybyid", "id", debtTerritories.getString(ct));
                    }
                } while (debtTerritories.moveToNext());
            }
            debtTerritories.close();
        }

        Uri raw = Uri.parse("content://com.provider.mobitrade/rawquery");
        ContentValues prz;
        // Links promo orders: for each vizits row with promozakaz 0 and an osnzakaz, the master
        // row is looked up by docid and its _id is written into promozakaz through the documents
        // URI of the child row. Rows whose master is not stored stay at 0 and are tried again on
        // the next run.
        Cursor ca=getContentResolver().query(raw, null, "SELECT * FROM vizits WHERE promozakaz = 0 and (osnzakaz not null and osnzakaz <> \'\')", null, null);
        if (ca.moveToFirst()){
            int id=ca.getColumnIndex("_id");
            do {
                Cursor cp=getContentResolver().query(raw, null, "SELECT * FROM vizits WHERE docid = ?", new String[]{ca.getString(ca.getColumnIndex("osnzakaz"))}, null);
                if (cp.moveToFirst()){
                    Uri ot = Uri.parse("content://com.provider.mobitrade/documents/"+ca.getInt(id));
                    prz=new ContentValues();
                    prz.put("promozakaz",cp.getInt(cp.getColumnIndex("_id")));
                    getContentResolver().update(ot, prz, null, null);
                }
                cp.close();
            } while (ca.moveToNext());
        }
        ca.close();

        Uri dd = Uri.parse("content://com.provider.mobitrade/territory");
        Cursor curTerritory = getContentResolver().query(dd, null, "code = ?", new String[]{MainActivity.terCode}, null);
        curTerritory.moveToFirst();
        curTerritory.close();

        // Price type ids that are referenced but missing from pricelist are gathered from
        // territory, vizits, saledocs and specprice. Each query is DISTINCT only on its own, so
        // one id can appear more than once in ttp.
        Cursor territoryPrices = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT gprice FROM territory WHERE gprice not in (SELECT sid FROM pricelist)", null, null);
        if (territoryPrices.moveToFirst()) {
            int ct = territoryPrices.getColumnIndex("gprice");
            do {
                ttp.add(territoryPrices.getString(ct));
            } while (territoryPrices.moveToNext());
        }
        territoryPrices.close();

        Cursor visitPrices = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM vizits WHERE price not in (SELECT sid FROM pricelist)", null, null);
        if (visitPrices.moveToFirst()) {
            int ct = visitPrices.getColumnIndex("price");
            do {
                ttp.add(visitPrices.getString(ct));
            } while (visitPrices.moveToNext());
        }
        visitPrices.close();

        Cursor salePrices = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM saledocs WHERE price not in (SELECT sid FROM pricelist)", null, null);
        if (salePrices.moveToFirst()) {
            int ct = salePrices.getColumnIndex("price");
            do {
                ttp.add(salePrices.getString(ct));
            } while (salePrices.moveToNext());
        }
        salePrices.close();

        Cursor specPrices = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM specprice WHERE price not in (SELECT sid FROM pricelist)", null, null);
        if (specPrices.moveToFirst()) {
            int ct = specPrices.getColumnIndex("price");
            do {
                ttp.add(specPrices.getString(ct));
            } while (specPrices.moveToNext());
        }
        specPrices.close();

        // Missing client ids are gathered from pko, retailmar (at most 300), debts, vizits,
        // saledocs and unknown parents of stored clients, skipping empty parents.
        Cursor pkoRetails = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM pko WHERE retail not in (SELECT sid FROM retails)", null, null);

        if (pkoRetails.moveToFirst()) {
            int ct = pkoRetails.getColumnIndex("retail");
            do {
                tps.add(pkoRetails.getString(ct));
            } while (pkoRetails.moveToNext());
        }
        pkoRetails.close();

        Cursor routeRetails=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM retailmar WHERE retail not in (SELECT sid FROM retails) LIMIT 300", null, null);
        if (routeRetails.moveToFirst()) {
            int ct=routeRetails.getColumnIndex("retail");
            do {
                tps.add(routeRetails.getString(ct));
            } while (routeRetails.moveToNext());
        }
        routeRetails.close();

        Cursor debtRetails = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM debts WHERE retail not in (SELECT sid FROM retails)", null, null);
        if (debtRetails.moveToFirst()) {
            int ct = debtRetails.getColumnIndex("retail");
            do {
                tps.add(debtRetails.getString(ct));
            } while (debtRetails.moveToNext());
        }
        debtRetails.close();

        Cursor visitRetails=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM vizits WHERE retail not in (SELECT sid FROM retails)", null, null);
        if (visitRetails.moveToFirst()) {
            int ct=visitRetails.getColumnIndex("retail");
            do {
                tps.add(visitRetails.getString(ct));
            } while (visitRetails.moveToNext());
        }
        visitRetails.close();

        Cursor saleRetails=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM saledocs WHERE retail not in (SELECT sid FROM retails)", null, null);
        if (saleRetails.moveToFirst()) {
            int ct=saleRetails.getColumnIndex("retail");
            do {
                tps.add(saleRetails.getString(ct));
            } while (saleRetails.moveToNext());
        }
        saleRetails.close();

        Cursor retailParents = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT parent FROM retails WHERE parent not in (SELECT sid FROM retails)", null, null);
        if (retailParents.moveToFirst()) {
            int ct = retailParents.getColumnIndex("parent");
            do {
                String p = retailParents.getString(ct);
                if (!p.equals("")) tps.add(p);
            } while (retailParents.moveToNext());
        }
        retailParents.close();

        // Missing users and stores are fetched with one request per id, with a status broadcast
        // before each.
        Cursor debtUsers = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT user FROM debts WHERE user not in (SELECT sid FROM users)", null, null);
        if (debtUsers.moveToFirst()) {
            do {
                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikafizlica));
                cont.sendBroadcast(intent);
                getUserByCode(debtUsers.getString(debtUsers.getColumnIndex("user")));
            } while (debtUsers.moveToNext());
        }
        debtUsers.close();

        Cursor saleStores=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT store FROM saledocs WHERE store not in (SELECT sid FROM stores)", null, null);
        if (saleStores.moveToFirst()) {
            do {
                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikasklady));
                cont.sendBroadcast(intent);
                getStoreByCode(saleStores.getString(saleStores.getColumnIndex("store")));
            } while (saleStores.moveToNext());
        }
        saleStores.close();

        Cursor territoryStores=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT store FROM territory WHERE store not in (SELECT sid FROM stores)", null, null);
        if (territoryStores.moveToFirst()) {
            do {
                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikasklady));
                cont.sendBroadcast(intent);
                getStoreByCode(territoryStores.getString(territoryStores.getColumnIndex("store")));
            } while (territoryStores.moveToNext());
        }
        territoryStores.close();

        // Missing goods come from stock rows and order lines, at most 200 per query, plus unknown
        // group parents other than the empty string.
        Cursor stockGoods=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM ostatki WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (stockGoods.moveToFirst()) {
            int ct=stockGoods.getColumnIndex("good");
            do {
                goods.add(stockGoods.getString(ct));
            } while (stockGoods.moveToNext());
        }
        stockGoods.close();


        Cursor orderGoods=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM zakaz WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (orderGoods.moveToFirst()) {
            int ct=orderGoods.getColumnIndex("good");
            do {
                goods.add(orderGoods.getString(ct));
            } while (orderGoods.moveToNext());
        }
        orderGoods.close();

        Cursor goodParents=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT parent FROM nomenclature WHERE parent not in (SELECT sid FROM nomenclature) AND parent <> ''", null, null);
        if (goodParents.moveToFirst()) {
            int ct=goodParents.getColumnIndex("parent");
            do {
                goods.add(goodParents.getString(ct));
            } while (goodParents.moveToNext());
        }
        goodParents.close();

        // gd lists goods with no stock row at all, and ttx every stored store id.
        Cursor pt=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT sid FROM nomenclature WHERE sid not in (SELECT good FROM ostatki)", null, null);
        ArrayList<String> gd=new ArrayList<>();
        if (pt.moveToFirst()) {
            int ct=pt.getColumnIndex("sid");
            do {
                gd.add(pt.getString(ct));
            } while (pt.moveToNext());
        }
        pt.close();
        Uri st = Uri.parse("content://com.provider.mobitrade/sklad");
        Cursor stores = getContentResolver().query(st, null, null, null, null);
        ArrayList<String> ttx=new ArrayList<>();
        if (stores.moveToFirst()) {
            int ct=stores.getColumnIndex("sid");
            do {
                ttx.add(stores.getString(ct));
            } while (stores.moveToNext());
        }
        stores.close();
        // zero stock rows for goods that have no stock record in any store
        for (int i=0;i<gd.size();i++) for (int j=0;j<ttx.size();j++){
            // Runs gd.size() × ttx.size() times: 3 goods and 4 stores insert 12 zero rows.
            ContentValues ost = new ContentValues();
            Uri te = Uri.parse("content://com.provider.mobitrade/ostatki");
            ost.put("good", gd.get(i));
            ost.put("store", ttx.get(j));
            ost.put("ostatok", Double.parseDouble("0"));
            ost.put("reserv", 0);
            getContentResolver().insert(te, ost);
        }

        if (tps.size() > 0) {
            JSONArray j = new JSONArray();
            // Only 36-character ids join the batch. The index test counts every entry, kept or
            // not: once the entry at index 101 is handled the loop stops and CheckDB is queued, so
            // one pass sends at most 102 ids. With 250 valid ids, ids 0 to 101 go now and the rest
            // wait for the queued run.
            for (int i = 0; i < tps.size(); i++) if (tps.get(i).trim().length() == 36) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", tps.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                j.put(jo);
                if (i > 100) {
                    RunExchange ex = new RunExchange();
                    ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");
                    break;
                }
            }
            JSONObject jo = new JSONObject();
            try {

                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikapokupateli2));
                cont.sendBroadcast(intent);

                jo.put("reqclients", j);
                // All ids go in one getclientbyid request shaped as {"reqclients":[{"code":…},…]};
                // the clients section of the reply stores them.
                getClientByID(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (goods.size() > 0) {
            JSONArray j = new JSONArray();
            // Goods are not filtered by length; the same cap at index 101 and the requeue apply,
            // and the request wraps them under reqnomenclature.
            for (int i = 0; i < goods.size(); i++) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", goods.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                j.put(jo);
                if (i > 100) {
                    RunExchange ex = new RunExchange();
                    ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");
                    break;
                }
            }
            JSONObject jo = new JSONObject();
            try {

                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikatovary2));
                cont.sendBroadcast(intent);

                jo.put("reqnomenclature", j);
                getNomenclatureByID(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (ttp.size() > 0) {
            JSONArray j = new JSONArray();
            // Price types are filtered on their untrimmed length of 36 and sent under
            // reqpricelist.
            for (int i = 0; i < ttp.size(); i++) if (ttp.get(i).length() == "00000000-0000-0000-0000-000000000000".length()) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", ttp.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                j.put(jo);
                if (i > 100) {
                    RunExchange ex = new RunExchange();
                    ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");
                    break;
                }
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("reqpricelist", j);
                getPriceTypeByCode(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        LogUtil.log("zpc Start test");
        Uri tp = Uri.parse("content://com.provider.mobitrade/price");
        // For every price type except the zero-GUID one, each good lacking a price row of that
        // type gets a placeholder with value 0 and acreate 1. With 10 goods, a type that already
        // has 7 of them adds 3 rows.
        Cursor tptest = getContentResolver().query(URIrawquery, null, "SELECT sid FROM pricelist WHERE sid <> ?", new String[]{"00000000-0000-0000-0000-000000000000"}, null);
        if (tptest.moveToFirst()) {
            int ctp = tptest.getColumnIndex("sid");
            do {
                LogUtil.log("zpc " + tptest.getString(ctp));
                Cursor tpn = getContentResolver().query(URIrawquery, null, "SELECT sid FROM nomenclature WHERE not sid in (SELECT good FROM price WHERE price = ?) AND sid <> ?", new String[]{tptest.getString(ctp), "00000000-0000-0000-0000-000000000000"}, null);
                if (tpn.moveToFirst()) {
                    int cn = tpn.getColumnIndex("sid");
                    do {
                        LogUtil.log("zpc nom " + tpn.getString(cn));
                        ContentValues trs = new ContentValues();
                        trs.put("price", tptest.getString(ctp));
                        trs.put("good", tpn.getString(cn));
                        trs.put("value", 0.0);
                        trs.put("acreate", 1);
                        getContentResolver().insert(tp, trs);
                    } while (tpn.moveToNext());
                }
                tpn.close();
            } while (tptest.moveToNext());
        }
        tptest.close();

        // timestamp is now in seconds and actual one minute earlier; rows with 0 < acreate <
        // actual are due. Placeholders with acreate 1 qualify at once; with now at 1,000,000 s, a
        // row stamped 999,950 waits while one stamped 999,900 is requested again. At most 500
        // pairs are taken per pass.
        Calendar cq = Calendar.getInstance(TimeZone.getDefault());
        long timestamp = cq.getTimeInMillis() / 1000L;
        cq.add(Calendar.MINUTE, -1);
        long actual = cq.getTimeInMillis() / 1000L;
        String pricesearch = "SELECT price,good FROM price WHERE acreate > 0 AND acreate < " + actual + " LIMIT 500";

        Cursor cr = getContentResolver().query(URIrawquery, null, pricesearch, null, null);
        if (cr.moveToFirst()) {
            int ci = cr.getColumnIndex("price");
            int cj = cr.getColumnIndex("good");

            JSONArray j = new JSONArray();

            do {
                // Each pair is encoded as one "price:good" string.
                String s = cr.getString(ci) + ":" + cr.getString(cj);
                ContentValues cv = new ContentValues();
                // Stamping with the current second before the request keeps the same pair from
                // being selected again within the next minute.
                cv.put("acreate", timestamp);
                getContentResolver().update(tp, cv, "price = ? AND good = ?", new String[]{cr.getString(ci), cr.getString(cj)});
                // Only pairs where both ids are GUID-length are sent, 36 + 1 + 36 = 73 characters.
                // Shorter pairs are stamped but never requested.
                if (s.length() == "00000000-0000-0000-0000-000000000000".length() + 1 + "00000000-0000-0000-0000-000000000000".length()) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("code", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    j.put(jo);
                }
            } while (cr.moveToNext());
            // CheckDB is queued whenever any row was due, even when none passed the length test,
            // so stamped pairs are checked again once their minute has passed.
            RunExchange ex = new RunExchange();
            ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");

            JSONObject jo = new JSONObject();
            try {

                intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikaceny));
                cont.sendBroadcast(intent);

                jo.put("reqprice", j);
                getPriceByCode(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cr.close();


        // The group tree is rebuilt from scratch: nomgroup is emptied and getIerarhy walks from
        // the zero-GUID root, all inside a Begin/Comit bracket.
        if (needUpdateIerarh) {
            try {
                Cursor beginCursor=getContentResolver().query(URIrawquery, null, "Begin", null, null);
                if (beginCursor!=null) beginCursor.close();
            } catch (Exception ec){}
            Uri ap=Uri.parse("content://com.provider.mobitrade/nomgroup");
            getContentResolver().delete(ap, null, null);
            String zero = "00000000-0000-0000-0000-000000000000";
            getIerarhy(zero, 0);
            try {
                Cursor commitCursor=getContentResolver().query(URIrawquery, null, "Comit", null, null);
                if (commitCursor!=null) commitCursor.close();
            } catch (Exception ec){}
        }

        String today=new DateBuilder().getNowDateOnly();
        today=today.substring(0,8);
        Uri po=Uri.parse("content://com.provider.mobitrade/saledocs");
        // Removes sale documents dated before today that are not status 2 and whose nonzero
        // moddate is also before today.
        getContentResolver().delete(po, "status <> 2 AND datedoc < " + new DateBuilder().getNowDate() + " AND moddate <> 0 AND moddate <"+new DateBuilder().getNowDate(), null);

        MTUtils mtUtils = new MTUtils();
        String myuser=mtUtils.getSystemParameterStr(cont,"usercode");
        // Removes sale documents whose store does not belong to the current user; the DELETE runs
        // through the raw query and its cursor is closed at once.
        getContentResolver().query(MainActivity.URIrawquery,null, "DELETE FROM saledocs WHERE not store in (SELECT sid FROM stores WHERE user = ?)", new String[]{myuser},null).close();

        intent.putExtra("infostatus", "");
        cont.sendBroadcast(intent);
    }

    /**
     * Thin wrappers: each passes its argument as the one named parameter of a web method, and
     * parseLineWS stores the reply; only getTerritoryForUser passes the success flag back.
     */
    private void getClientByID(String a){
        goToWS("getclientbyid", "id", a);
    }

    private boolean getTerritoryForUser(){
        return goToWS("getterritoryforuser");
    }

    private void getStoreByCode(String a){
        goToWS("getstorebyid", "id", a);
    }

    private void getUserByCode(String a){
        goToWS("getuserbyid", "id", a);
    }

    private void getNomenclatureByID(String a){
        goToWS("getnomenclaturebyid", "id", a);
    }

    private void getPriceTypeByCode(String a){
        goToWS("gettp", "code", a);
    }

    private void getPriceByCode(String a){
        goToWS("getprice", "code", a);
    }

    /**
     * Sends every confirmation as {"cdata":[{table: code},…]}; entries ("retail","A") and
     * ("stock","B") become [{"retail":"A"},{"stock":"B"}]. The method name comes from
     * R.string.confdata. The list is cleared before the call, so the nested parseLineWS on the
     * reply finds it empty, and the entries are not kept if that call fails.
     */
    public void cData() {
        if (cfData.size() > 0) {
            JSONArray arResp = new JSONArray();
            for (int i = 0; i < cfData.size(); i++) {
                JSONObject jOb = new JSONObject();
                try {
                    jOb.put(cfData.get(i).table,cfData.get(i).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arResp.put(jOb);
            }
            cfData.clear();
            JSONObject jBody = new JSONObject();
            try {
                jBody.put("cdata", arResp);
                goToWS(getString(R.string.confdata), "data", jBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks getsalesaln about sale documents dated before today that have status 2 or a nonzero
     * backtype, sending their ids as {"reqsales":[{"code":…}]} in the docid parameter; nothing is
     * sent when none match.
     */
    public void checkOldSales() {
        String query = "SELECT iddoc FROM saledocs WHERE datedoc < " + new DateBuilder().getNowDate() + " and (status = 2 or backtype <> 0) ";

        Cursor cur = getContentResolver().query(URIrawquery, null, query, null, null);
        try {
            if (cur.moveToFirst()) {
                JSONArray jArray = new JSONArray();
                int dateInd = cur.getColumnIndex("iddoc");
                do {
                    JSONObject jOb = new JSONObject();
                    jOb.put("code", cur.getString(dateInd));
                    jArray.put(jOb);
                } while (cur.moveToNext());
                JSONObject jBodyOut = new JSONObject();
                jBodyOut.put("reqsales", jArray);
                goToWS("getsalesaln", "docid", jBodyOut.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cur.close();
    }

    /**
     * API 0 and 1 make one getstocksforterritory call per territory with mode 1, continuing past
     * failures but returning false if any failed; API 2 and above make one getstocks call; a
     * negative apiVersion returns false. With no such territories the result is true.
     */
    private boolean getStocksForAllTerritories() {
        boolean result = true;
        if (MainActivity.apiVersion == 0 | MainActivity.apiVersion == 1) {
            String command = "SELECT distinct sid FROM territory WHERE mode = 1";
            Cursor cur = getContentResolver().query(URIrawquery, null, command, null, null);
            if (cur.moveToFirst()) {
                int dataInd = cur.getColumnIndex("sid");
                do {
                    if (!getStocks(cur.getString(dataInd))) result = false;
                } while (cur.moveToNext());
            }
            cur.close();
        } else if (MainActivity.apiVersion >= 2) {
            result = goToWS("getstocks");
        } else {
            result = false;
        }
        return result;
    }

    private boolean getStocks(String territory) {
        String act = "getstocksforterritory";
        String tag = "code";
        String param = territory;

        return goToWS(act, tag, param);
    }

    /**
     * Same per-territory pattern with getdebtreportv5, whatever the apiVersion; with no mode-1
     * territories nothing is sent and the result is true.
     */
    private boolean getDebtForAllTerritories() {
        boolean result = true;
        String command = "SELECT distinct sid FROM territory WHERE mode = 1";
        Cursor cur = getContentResolver().query(URIrawquery, null, command, null, null);
        if (cur.moveToFirst()) {
            int dataInd = cur.getColumnIndex("sid");
            do {
                if (!getDebet(cur.getString(dataInd))) result = false;
            }
            while (cur.moveToNext());
        }
        cur.close();

        return result;
    }

    private boolean getDebet(String territory) {
        String act = "getdebtreportv5";
        String tag = "code";
        String param = territory;

        return goToWS(act, tag, param);
    }

    /**
     * Both goToWS variants call this first: a blank "inetserver0" preference or no network gives
     * false before any request is made.
     */
    private boolean checkParameters(Context context) {
        if (new MyPreferences().getString(context, "inetserver0").trim().length() == 0) return false;
        else {
            return new NetInfo().isOnline(context);
        }

    }

    /**
     * Upserts a document from a single order reply: an existing vizits row with the docid is
     * updated through documents/<_id>, otherwise a new row is inserted. Numeric fields arrive as
     * text and are parsed here; a JSONException returns false from here, while a
     * NumberFormatException passes up and makes parseLineWS return false.
     */
    private boolean insertOrder(JSONObject jOb) {
        Uri mURI = Uri.parse("content://com.provider.mobitrade/documents");
        String command = "SELECT _id FROM vizits WHERE docid = ?";
        Cursor cur;
        boolean result = true;
        int id = 0;
        try {
            cur = getContentResolver().query(URIrawquery, null, command, new String[]{jOb.getString("docid")}, null);
            LogUtil.log("resp1 New order");
            if (cur.moveToFirst()) {
                id = cur.getInt(cur.getColumnIndex("_id"));
            }
            cur.close();

            ContentValues cv = new ContentValues();
            cv.put("docid", jOb.getString("docid"));
            cv.put("promocode", jOb.getString("promocode"));
            cv.put("promozakaz", 0);
            cv.put("checked", jOb.getString("promochecked"));
            cv.put("datazakaza", jOb.getString("datedelivery"));
            cv.put("tercode", jOb.getString("territory"));
            cv.put("retailcode", jOb.getString("clientcode"));
            cv.put("schetfactura", Integer.parseInt(jOb.getString("invoice")));
            cv.put("summazakaza", Double.parseDouble(jOb.getString("sum")));
            cv.put("nomerzakaza", jOb.getString("number"));
            cv.put("datein", jOb.getString("date"));
            cv.put("status", Integer.parseInt(jOb.getString("stat")));
            cv.put("osnzakaz", jOb.getString("masterid"));
            cv.put("pricecode", jOb.getString("top"));
            cv.put("cons", Integer.parseInt(jOb.getString("cons")));

            if (id == 0) getContentResolver().insert(mURI, cv);
            else {
                mURI = Uri.parse("content://com.provider.mobitrade/documents/" + id);
                getContentResolver().update(mURI, cv, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Upserts a sale document keyed on iddoc; datedoc is the start of the day of the converted
     * date. The result turns true only after the write, and a NumberFormatException passes up to
     * parseLineWS.
     */
    private boolean insertSales(JSONObject jOb) {
        Uri mURI = Uri.parse("content://com.provider.mobitrade/saledocs");
        String command = "iddoc = ?";
        Cursor cur;
        boolean result = false;
        int id = 0;
        try {
            cur = getContentResolver().query(mURI, null, command, new String[]{jOb.getString("docid")}, null);
            LogUtil.log("resp1 111");
            if (cur.moveToFirst()) {
                id = cur.getInt(cur.getColumnIndex("_id"));
            }
            cur.close();
            ContentValues cv = new ContentValues();
            cv.put("rcode", jOb.getString("clientcode"));
            cv.put("tcode", jOb.getString("territory"));
            cv.put("iddoc", jOb.getString("docid"));
            String dd = new DateBuilder().convertFromWS(jOb.getString("date"));
            cv.put("datedoc", new DateBuilder().getBeginOfDay(dd));
            cv.put("pcode", jOb.getString("top"));
            cv.put("scode", jOb.getString("storiescode"));
            cv.put("osnzakaz", jOb.getString("promoheadid"));
            cv.put("orderdoc", jOb.getString("orderid"));
            cv.put("summadoc", Double.parseDouble(jOb.getString("sum")));
            cv.put("cons", Integer.parseInt(jOb.getString("cons")));
            cv.put("nomberdoc",jOb.getString("number"));
            cv.put("status", Integer.parseInt(jOb.getString("stat")));
            cv.put("backtype", Integer.parseInt(jOb.getString("backtype")));

            if (id == 0) getContentResolver().insert(mURI, cv);
            else {
                mURI = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
                getContentResolver().update(mURI, cv, null, null);
            }
            result = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * fmode selects what is uploaded: 0 and 1 send orders, 2 sends cash documents (PKO), 3 checks
     * old sales and then sends sales. Any other mode sends nothing.
     */
    private void sendDataToOffice() {
        switch (MainActivity.fmode) {
            case 0:
            case 1:
                sendOrders(false);
                break;
            case 2:
                // выгружаем ПКО
                sendPKOs(false);
                break;
            case 3:
                checkOldSales();
                sendSales(false);
                break;
            default:
                break;
        }
    }

    /**
     * Two passes send orders with status 0 or 4 and targstatus 1: rows whose promo is NULL or
     * empty go in the first pass, promo orders in the second.
     */
    private void sendOrders(boolean sendToOffice) {
        Cursor cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NULL OR promo = '')", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendOrder(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();

        cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NOT NULL AND promo <> '')", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendOrder(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Selects cash documents with a non-null, nonzero targstatus; a cashconf reply clears
     * targstatus, which drops them from later passes.
     */
    private void sendPKOs(boolean sendToOffice) {
        Cursor cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM pko WHERE not targstatus is null  AND targstatus <> 0", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendPKO(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * In SQL, NULL <> 0 is not true, so rows with a NULL targstatus are not sent; a salesconf
     * reply sets targstatus to 0.
     */
    private void sendSales(boolean sendToOffice) {
        Cursor cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM saledocs WHERE targstatus <> 0 ", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendSale(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Removes reserve rows that are not tied to a visit with status 0.
     */
    private void updateStock(String ourTerr) {
        Uri mURI;
        mURI = Uri.parse("content://com.provider.mobitrade/reserv");
        getContentResolver().delete(mURI, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)", null);
    }

    /**
     * Walks the group tree depth-first by parent, children sorted by name, and inserts one
     * nomgroup row per group. Level rises by one per depth; top-level groups get parent "" and
     * gruppaotkryta 1, deeper ones 0. Root → A → B gives A at level 1 with parent "" and B at
     * level 2 with parent A. Zero-GUID groups are not written, but their children are still
     * walked; parent links must not form a cycle, as nothing tracks visited groups.
     */
    public void getIerarhy(String code, int level) {
        level++;
        sayStatus(getString(R.string.obnovleniyeiyerarkhii));
        Uri mURIT = Uri.parse("content://com.provider.mobitrade/nomenclature");
        Cursor cur = getContentResolver().query(mURIT, null, "parent = ? AND isgroup = 1", new String[]{code}, "name");
        cur.getCount();
        if (cur.moveToFirst()) {
            do {
                int nameInd = cur.getColumnIndex("name");
                int codeInd = cur.getColumnIndex("sid");
                String codeGr = cur.getString(codeInd);
                if (!codeGr.equals("00000000-0000-0000-0000-000000000000")) {
                    String pare = code;
                    if (pare.equals("00000000-0000-0000-0000-000000000000")) pare = "";
                    ContentValues cv = new ContentValues();
                    cv.put("sid", cur.getString(codeInd));
                    cv.put("code", cur.getString(codeInd));
                    cv.put("name", cur.getString(nameInd));
                    cv.put("parent", pare);
                    cv.put("uroven", level);
                    cv.put("havestock", 0);
                    if (pare.equals("")) cv.put("gruppaotkryta", 1);
                    else cv.put("gruppaotkryta", 0);
                    cv.put("ostatok", 0);
                    cv.put("rezerv", 0);
                    cv.put("price", 0);
                    cv.put("zakaz", 0);
                    cv.put("summa", 0);
                    mURIT = Uri.parse("content://com.provider.mobitrade/nomgroup");
                    getContentResolver().insert(mURIT, cv);
                }
                getIerarhy(cur.getString(codeInd), level);
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Runs the download part of a standard exchange: reset the long-operation counters, send init5
     * when needed, fetch the main data with retries, then load the directories that fmode calls
     * for and finish with checkDB. When every retry of the main request fails, a toast is shown
     * and the method returns before the directories and checkDB.
     */
    private void getDataFromOffice() {

        MainActivity.longOperPrices = 0;
        MainActivity.longOperStocks = 0;
        MainActivity.longOperGoods = 0;
        MainActivity.longOperRetails = 0;

        new MyPreferences().getBoolean(cont, "firsttime", true);
        if (MainActivity.fmode != 3000) {
            // The "getdatawp" system parameter selects getdatawp with a document limit that falls
            // on failure; otherwise getdata is tried up to three times with 5-second pauses.
            if (new MTUtils().getSystemParameterBoolean(cont, "getdatawp")) {
                // && binds tighter than ||, so this reads as apiVersion ≥ 2 with either flag still
                // false; step 1 is sent while initComplete is false, step 2 only after it.
                if (MainActivity.initComplete == false && MainActivity.apiVersion >= 2 || MainActivity.initArchive == false && MainActivity.apiVersion >= 2) {
                    if (MainActivity.initComplete == false) goToWS("init5","step","1");
                    else {
                        if (MainActivity.initArchive == false) goToWS("init5","step","2");
                    }
                    // on failure retry with smaller document limits
                    if (!goToWS("getdatawp", "doclimits", String.valueOf(getDocLimit()))) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each failure lowers the limit and stores it with the current time: the
                        // first try uses getDocLimit(), then 100, 50 and 10, with 5-second pauses,
                        // about 15 s of waiting before the toast. getDocLimit restores 200 once
                        // enough time has passed.
                        new MTUtils().setSystemParameter(cont, "lastdoclimit", 100);
                        new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                        if (!goToWS("getdatawp", "doclimits", "100")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            new MTUtils().setSystemParameter(cont, "lastdoclimit", 50);
                            new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                            if (!goToWS("getdatawp", "doclimits", "50")) {
                                try {
                                    TimeUnit.SECONDS.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new MTUtils().setSystemParameter(cont, "lastdoclimit", 10);
                                new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                                if (!goToWS("getdatawp", "doclimits", "10")) {
                                    sayToast(getString(R.string.oshibkaservera));
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    if (!goToWS("getdatawp", "doclimits", String.valueOf(getDocLimit()))) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new MTUtils().setSystemParameter(cont, "lastdoclimit", 100);
                        new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                        if (!goToWS("getdatawp", "doclimits", "100")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            new MTUtils().setSystemParameter(cont, "lastdoclimit", 50);
                            new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                            if (!goToWS("getdatawp", "doclimits", "50")) {
                                try {
                                    TimeUnit.SECONDS.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new MTUtils().setSystemParameter(cont, "lastdoclimit", 10);
                                new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                                if (!goToWS("getdatawp", "doclimits", "10")) {
                                    sayToast(getString(R.string.oshibkaservera));
                                    return;
                                }
                            }
                        }
                    }
                }
            } else {
                if (MainActivity.initComplete == false && MainActivity.apiVersion >= 2 || MainActivity.initArchive == false && MainActivity.apiVersion >= 2) {
                    if (MainActivity.initComplete == false) goToWS("init5","step","1");
                    else {
                        if (MainActivity.initArchive == false) goToWS("init5","step","2");
                    }
                    if (!goToWS("getdata")) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!goToWS("getdata")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!goToWS("getdata")) {
                                sayToast(getString(R.string.oshibkaservera));
                                return;
                            }
                        }
                    }
                } else {
                    if (!goToWS("getdata")) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!goToWS("getdata")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!goToWS("getdata")) {
                                sayToast(getString(R.string.oshibkaservera));
                                return;
                            }
                        }
                    }
                }
            }
            // Territories are reloaded in fmode 1 and 4 before the client directory.
            if (MainActivity.fmode == 1 || MainActivity.fmode == 4) {
                if (!getTerritoryForUser()) {
                    sayToast(getString(R.string.oshibkaobmenaterritoryy));
                }
            }
            sayStatus(getString(R.string.zagruskaspravochnikapokupateli));

            // Each directory load clears its flag, makes one request and repeats while the reply
            // sets the flag again; for clients, routes and goods a failed request also clears the
            // flag and ends the loop.
            needUpdateClients = false;
            if (!goToWS("getclients")) {
                sayToast(getString(R.string.oshibkaobmenapokupateli));
            }
            if (needUpdateClients) {
                do {
                    needUpdateClients = false;
                    if (!goToWS("getclients")) {
                        sayToast(getString(R.string.oshibkaobmenapokupateli));
                        needUpdateClients = false;
                    }
                }
                while (needUpdateClients);
            }

            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaspravochnikamarshruty));

                needUpdateClientsList = false;
                if (!goToWS("getclientslist")) {
                    sayToast(getString(R.string.oshibkaobmenamarshruty));
                }
                if (needUpdateClientsList) {
                    do {
                        needUpdateClientsList = false;
                        if (!goToWS("getclientslist")) {
                            sayToast(getString(R.string.oshibkaobmenamarshruty));
                            needUpdateClientsList = false;
                        }
                    } while (needUpdateClientsList);
                }
            }
            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaspravochnikatovary));

                needUpdateNomenclature = false;
                if (!goToWS("getnomenclature")) {
                    sayToast(getString(R.string.oshibkaobmenatovary));
                }
                if (needUpdateNomenclature) {
                    do {
                        needUpdateNomenclature = false;
                        if (!goToWS("getnomenclature")) {
                            sayToast(getString(R.string.oshibkaobmenatovary));
                            needUpdateNomenclature = false;
                        }
                    } while (needUpdateNomenclature);
                }
            }

            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaspravochnikaceny));

                needUpdatePrices = false;
                if (!goToWS("getprices")) {
                    sayToast(getString(R.string.oshibkaobmenaceny));
                }
                if (needUpdatePrices) {
                    do {
                        needUpdatePrices = false;
                        if (!goToWS("getprices")) {
                            sayToast(getString(R.string.oshibkaobmenaceny));
                        }
                    } while (needUpdatePrices);
                }
            }

            // Cash documents load only in fmode 2, repeating while a reply sets needUpdateCash.
            if (MainActivity.fmode == 2) {
                sayStatus(getString(R.string.zagruzkapko));

                if (!goToWS("cashgetdoc")) {
                    sayToast(getString(R.string.oshibkaobmenapko));
                }
                if (needUpdateCash) {
                    do {
                        needUpdateCash = false;
                        if (!goToWS("cashgetdoc")) {
                            sayToast(getString(R.string.oshibkaobmenapko));
                        }
                    } while (needUpdateCash);
                }
            }

            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaostatkov2));

                needUpdateStocks = false;
                if (!getStocksForAllTerritories()) {
                    sayToast(getString(R.string.oshibkaobmenaostatki));
                }
                if (needUpdateStocks) {
                    do {
                        needUpdateStocks = false;
                        if (!getStocksForAllTerritories()) {
                            sayToast(getString(R.string.oshibkaobmenaostatki));
                        }
                    } while (needUpdateStocks);
                }
            }

            // Sales in fmode 3 make one getsales request with an empty docid; needUpdateSales is
            // cleared, but no repeat loop follows.
            if (MainActivity.fmode == 3) {
                sayStatus(getString(R.string.zagruzkarealizacii));

                needUpdateSales = false;
                if (!goToWS("getsales", "docid", "")) {
                    sayToast(getString(R.string.oshibkaobmenarealizaciya));
                }
            }
            if (MainActivity.fmode == 1) {

                if (!goToWS("getspecdate")) {
                    sayToast(getString(R.string.oshibkaobmenadatydostavki));
                }
            }
            if (MainActivity.fmode == 1) {

                if (!goToWS("getpromo")) {
                    sayToast(getString(R.string.oshibkaobmenapromoakcii));
                }
            }
            sayStatus(getString(R.string.idetkontroldannykh));

            checkDB();

            sayStatus("");
        }
    }

    /**
     * Returns the stored limit, capped at 200. A stored 0 becomes 200. A lowered limit returns to
     * 200 once DateBuilder.getNow() has moved more than 600 past "lastdoclimittime": a limit of 50
     * stored at time T gives 50 until T+600 and 200 after it. A missing time is set to now, which
     * starts that wait.
     */
    private int getDocLimit() {
        int docLimit = new MTUtils().getSystemParameterInt(cont, "lastdoclimit");
        if (docLimit == 0) {
            new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
            new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
            docLimit = 200;
        }
        // a lowered limit is reset to the full one once enough time has passed
        if (docLimit < 200) {
            long lastTime = new MTUtils().getSystemParameterLong(cont, "lastdoclimittime");
            if (lastTime == 0) {
                lastTime = new DateBuilder().getNow();
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", lastTime);
            }
            long now = new DateBuilder().getNow();
            if ((now - lastTime) > 600) {
                new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
                docLimit = 200;
            }
        }
        return Math.min(200, docLimit);
    }

    /**
     * Exceptions from callWSIM are printed here, so the ReadMessage thread always goes on to
     * setTaskFinished.
     */
    private void getMessage(){
        try {
            callWSIM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding is not offered; the service runs through startService, with onStartCommand as its
     * entry point.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Calls web method cmd with two properties: swid from this.devID and prm set to prmval.
     * getWSAddress supplies the action prefix in element 0 and the URL, user and password in
     * elements 3 to 5. The result is parseLineWS's verdict, so a reply that arrives but fails to
     * store also counts as failure; transport and SOAP errors are reported to BagReport and give
     * false.
     */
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
        // The SOAP action has the form <prefix>#mobit:<method>; prefix P and method getclients
        // give P#mobit:getclients.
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

        PropertyInfo paramPI = new PropertyInfo();
        paramPI.setName(prm);
        paramPI.setValue(prmval);
        rpc.addProperty(paramPI);

        // Параметры самого запроса к серверу
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // Мы не можем везти с собой определения по всем ихним методам!
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc); // В пакет ложим сам метод

        // ht.call posts the envelope and blocks up to the transport timeout of 15 minutes;
        // getResponse() yields the result element, whose text is the JSON reply.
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

    /**
     * Same as the overload above, with no second property and swid taken from MainActivity.devID.
     */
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

    /**
     * Holds a store code, a goods code and a quantity.
     */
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

    /**
     * Packs one vizits row and its zakaz lines into JSON with command 1 and sends it with
     * putorder; the reply's orderconf section then renames the document if needed and records its
     * status. Quantities and prices of the lines go as text, and "set" is only added when the
     * order has lines.
     */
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
                Cursor orderLines = getContentResolver().query(URIrawquery,
                        null, whereZakaz, null, null);
                if (orderLines.moveToFirst()) {
                    int nomCodeIndex = orderLines.getColumnIndex("good");
                    int qtyIndex = orderLines.getColumnIndex("zakaz");
                    int priceZakazIndex = orderLines.getColumnIndex("price");

                    JSONArray set = new JSONArray();
                    do {
                        JSONObject item = new JSONObject();
                        item.put("nom", orderLines.getString(nomCodeIndex));
                        item.put("qty", orderLines.getString(qtyIndex));
                        item.put("prs", orderLines.getString(priceZakazIndex));

                        set.put(item);
                    } while (orderLines.moveToNext());
                    object.put("set", set);
                }
                orderLines.close();
                // Считывание заказов. Конец
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonQuery = object.toString();

            goToWS("putorder", "order", jsonQuery);
        }
        alldata.close();
    }

    /**
     * Sends the target status, target backtype, position and modification time of one sale
     * document with putsales. Its result column is cleared before the call, so afterwards it holds
     * only what the reply's salesconf section writes.
     */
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


    /**
     * Sends one cash document with putcash; modtime comes from datein, and the sum goes as text
     * through String.valueOf, so 1500 is sent as "1500.0".
     */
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

    /**
     * Accepts file names that contain "_doc" anywhere.
     */
    class FFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.contains("_doc"));
        }
    }

    /**
     * Posts one notification with id 0, so a newer one replaces the last. Tapping it opens
     * Messages with FLAG_ACTIVITY_CLEAR_TOP, and the one-shot PendingIntent can be used only once.
     */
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

        /**
         * The timeout of 900000 ms passed to HttpTransportSE is 15 minutes per call.
         */
        public HttpTransportBasicAuthSE(String url, String username,
                                        String password) {
            super(url, 900000);
            this.username = username;
            this.password = password;
        }

        /**
         * ksoap2 asks for a connection on each call; this override adds the Authorization header
         * to every one it creates.
         */
        @Override
        public ServiceConnection getServiceConnection() throws IOException {
            ServiceConnectionSE serviceConnection = new ServiceConnectionSE(
                    this.url);
            addBasicAuthentication(serviceConnection);
            return serviceConnection;
        }

        /**
         * Adds a Basic header when both user and password are set: "u" and "p" give "u:p", Base64
         * "dTpw", and the header "Basic dTpw". getBytes() uses the platform charset.
         */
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
        // Calls read on the message service with swid from devID and basic credentials from string
        // resources; the reply goes through parseLineWS, whose messages section stores and
        // confirms each message. Errors are logged and give false.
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

        // Confirms one message id with conf. The reply also runs through parseLineWS, so when the
        // messages section calls this, the parse is nested inside the outer one.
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

    /**
     * Sends each log row to the bug collector and deletes the whole log table only if every call
     * returned "0"; with results "0", "0" and "", all three rows stay for a later attempt.
     */
    private void SendLogs() {
        // Поиск непереданных данных
        String whereStatement = "SELECT * FROM log";
        Cursor logs = getContentResolver().query(URIrawquery, null,
                whereStatement, null, null);
        if (logs.moveToFirst()) {
            int dataIndex = logs.getColumnIndex("data");
            int classIndex = logs.getColumnIndex("class");
            int moduleIndex = logs.getColumnIndex("module");
            int positionIndex = logs.getColumnIndex("position");
            int bagIndex = logs.getColumnIndex("bag");
            int idIndex = logs.getColumnIndex("_id");
            boolean deleted = true;
            do {
                DateBuilder data = new DateBuilder();
                String date = data.longToString(logs.getInt(dataIndex));

                String result = callWSBag(date, logs.getString(classIndex),
                        logs.getString(moduleIndex),
                        logs.getString(positionIndex),
                        logs.getString(bagIndex));
                if (!result.equals("0")) {
                    deleted = false;
                }
            } while (logs.moveToNext());
            if (deleted) {
                Uri uri = Uri.parse("content://com.provider.mobitrade/log");
                getContentResolver().delete(uri, null, null);
            }
        }
        logs.close();
    }

    /**
     * Sends one log record with the device identifiers to the license host, without
     * authentication, and returns the response text; any error gives "", which SendLogs counts as
     * not delivered.
     */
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
