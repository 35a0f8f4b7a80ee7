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

/**
 * Android service that runs one exchange task per start command; each command does its network and
 * database work on a new thread, and the handler h returns results to the main thread.
 */
public class ExService extends Service {

    private static final int HANDLER_START_READING=1;    // Чтение начато
    private static final int HANDLER_START_SENDING=2;    // Отправка начата
    private static final int HANDLER_STOP_SENDING=3;     // Отправка закончена
    private static final int HANDLER_STOP_UPDATE =4;     // Обновление окончено
    private static final int HANDLER_BAD_PARAMETERS=5;   // Неверные настройки подключения

    /**
     * Created in onCreate without a Looper argument, so it binds to the thread that runs onCreate,
     * which is the main thread. Messages from the worker threads are therefore handled there, one
     * at a time and in the order they were sent.
     */
    Handler h;

    /**
     * Filled from the "devid" system parameter. When that is empty, a random UUID is generated and
     * stored under the preference "id".
     */
    public String devID;
    public Context cont;

    /**
     * Set on every start command. Because the service keeps one instance, a later start overwrites
     * this field while an earlier worker thread may still be reading it.
     */
    public String command;          // Задание на выполнение
    public ArrayList<ConfirmData> cfData;
    public String gsmName="";

    /**
     * Read from the "exMode" extra. 0 dispatches on command; 2 and 3 only post a status; 4 runs
     * only the license check. Any other value does nothing.
     */
    public int mode=0;              // Флаг с вариантом обмена
    public int nomZakaza=0;         // Номер заказа для посылки на сервер
    public long expdate=0;
    SharedPreferences mSettings;
    /**
     * Task id from the "taskID" extra (-1 when absent). It is passed to
     * RunExchange.setTaskFinished when a task ends, and a later start overwrites it.
     */
    public int idTs;

    /**
     * par1..par5 come from the "Parameter1".."Parameter5" extras. The ints default to 0 and the
     * strings to "". par4 is used as the "docid" value for the order and sales calls.
     */
    public int par1;
    public int par2;
    public int par3;
    public String par4;
    public String par5;

    public final String PROGRESS_BAR = "com.priritix.mobitrade.PROGRESS_BAR";

    public boolean needUpdateIerarh=false;      // Иерархия
    public boolean needUpdateClients=false;     // Клиенты
    public boolean needUpdateClientsList=false; // Клиенты на точки
    public boolean needUpdateNomenclature=false;// Номенклатура
    public boolean needUpdatePrices=false;      // Цены
    public boolean needUpdateStocks=false;      // остатки
    public boolean needUpdateSales=false;       // Данные по реализациям
    public boolean needUpdateCash=false;        // Данные по пко
    public boolean needStandardExchange=false;  // Обмен по расписанию

    public String ACTION_LOAD="com.priritix.mobitrade.ACTION_LOAD";
    public String SAVED_DOCUMENT="com.priritix.mobitrade.SAVED_DOCUMENT";
    public String EXSTATUS_CHANGED="com.priritix.mobitrade.EXSTATUS_CHANGED";
    public String QUENIED_CHANGED="com.priritix.mobitrade.QUENIED_CHANGED";
    public String LICENSE_UPDATED="com.priritix.mobitrade.LICENSE_UPDATED";
    public String INFO_UPDATED="com.priritix.mobitrade.INFO_UPDATED";
    public String TOAST_UPDATED="com.priritix.mobitrade.TOAST_UPDATED";

    public final Uri URIrawquery=Uri.parse("content://com.provider.mobitrade/rawquery");
    public final String NAMESPACE="http://mt.vendor.example";

    public int textSizeInOrder=0;
    public String deviceID;
    int tabCnt=0;

    @Override
    public void onCreate() {
        super.onCreate();
        cont = this;

        MTUtils utils = new MTUtils();
        devID = utils.getSystemParameterStr(cont,"devid");
        // An empty value means no id was stored yet. This first-run branch also sets starting
        // values for "zakazolddeep" and "showbadiin".
        if (devID.equals("")){
            devID = UUID.randomUUID().toString();
            MyPreferences pref=new MyPreferences();
            pref.setString(ExService.this,"id",devID);
            pref.setString(ExService.this,"zakazolddeep","0");
            pref.setBoolean(ExService.this, "showbadiin", true);
        }

        cfData=new ArrayList<>();

        MyPreferences pref=new MyPreferences();
        // The value that is read is discarded.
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
                    // Sending runs on its own thread so it does not block the main thread.
                    // HANDLER_STOP_SENDING is posted whether or not data was sent.
                    case HANDLER_START_SENDING:
                        // Отправка данных
                        Thread senddata=new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MyPreferences pref=new MyPreferences();
                                boolean ll=pref.getBoolean(cont,"update",false);
                                // When the "update" preference is true, sending is skipped, but
                                // the exchange is still closed as finished.
                                if (ll==false){
                                    sendDataToOffice();
                                }
                                h.sendEmptyMessage(HANDLER_STOP_SENDING);
                            }
                        });
                        senddata.start();
                        break;
                    // Closes a full exchange. It records the time in "lastexchange" and
                    // "extimeprev", clears "exflag", tells listeners, clears the exchange status,
                    // and stops the service. stopSelf() has no start id, so it also stops a
                    // service that has since received a newer start.
                    case HANDLER_STOP_SENDING:
                        long tm=new DateBuilder().getNow();

                        // Фиксируем
                        MyPreferences pref=new MyPreferences();
                        pref.setLong(cont,"lastexchange",tm);
                        pref.setString(cont,"exflag","");
                        Calendar newTime = Calendar.getInstance();
                        long l = newTime.getTimeInMillis();
                        pref.setLong(cont, "extimeprev", l);

                        Intent intent = new Intent("com.priritix.mobitrade.DOCSTATUS_UPDATE");
                        cont.sendBroadcast(intent);

                        Intent intent2 = new Intent("com.priritix.mobitrade.EXSTATUS_CHANGED");
                        cont.sendBroadcast(intent2);

                        new MTUtils().exchageSetStatus(cont,false);
                        sayStatus("");

                        stopSelf();

                        break;
                    // HANDLER_STOP_UPDATE and HANDLER_BAD_PARAMETERS only clear the status and
                    // stop. Unlike HANDLER_STOP_SENDING, they record no exchange time.
                    case HANDLER_STOP_UPDATE:
                        sayStatus("");

                        new MTUtils().exchageSetStatus(cont,false);
                        stopSelf();
                        break;
                    case HANDLER_BAD_PARAMETERS:
                        sayStatus("");

                        new MTUtils().exchageSetStatus(cont,false);
                        stopSelf();
                        break;
                }
            };
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.log("Start exchange");

        // The system may restart the service with a null intent. Nothing is started in that case.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // getExtras() returns null when the intent has no extras, so every start must carry at
        // least one extra.
        expdate=intent.getExtras().getLong("expdate",0);
        // When no expiry is passed, the current time from DateBuilder.getNow() is used.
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

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId() needs the phone-state permission and can return null. A fixed placeholder
        // string is used in that case.
        deviceID = telephonyManager.getDeviceId();
        if (deviceID==null) deviceID="Made in China";

        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        gsmName=tManager.getNetworkOperatorName()+"("+tManager.getNetworkOperator()+")";

        mode=intent.getIntExtra("exMode",0);
        nomZakaza=intent.getIntExtra("zakID",0);

        // In mode 0, each known command starts one worker thread. An unknown command only marks
        // the task finished.
        if (mode==0){
            if (command.equals("LoadArchive")){
                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.zagruzkaarkhiva));
                cont.sendBroadcast(intent2);

                Thread readtask = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, this branch returns before checkDB() and setTaskFinished, so
                        // the task stays unfinished. The same holds for UpdateDebts and
                        // UpdateOrder.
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

                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.zarguzkadolgov));
                cont.sendBroadcast(intent2);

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

                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.obnovleniyezakaza));
                cont.sendBroadcast(intent2);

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

                // Runs only when MainActivity.fmode is 2. In any other mode the task is never
                // marked finished.
                if (MainActivity.fmode==2) {
                    Intent intent2 = new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.obnovleniyepko));
                    cont.sendBroadcast(intent2);

                    Thread updatepkos = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the order branches, a failure here only shows a toast.
                            // checkDB() still runs and the task is marked finished.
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

                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.obnovleniyerealizacii));
                cont.sendBroadcast(intent2);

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

                // Runs only when MainActivity.fmode is 1. Otherwise nothing runs and the task is
                // not marked finished. The Update* and Digest_* branches below follow the same
                // rule.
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

                if (MainActivity.fmode==1) {
                    Intent intent2 = new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.obnovleniyecen));
                    cont.sendBroadcast(intent2);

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

                if (MainActivity.fmode==1) {
                    Intent intent2 = new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.zagruskaspravochnikapokupateli));
                    cont.sendBroadcast(intent2);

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

                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.udaleniyezakaza2));
                cont.sendBroadcast(intent2);

                Thread getClients = new Thread(new Runnable() {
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
                getClients.start();

            } else if (command.equals("SendOrder")) {

                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.otpravkazakaza));
                cont.sendBroadcast(intent2);

                // Запуск процесса отправки документов на сервер в отдельном потоке
                Thread orsend = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // sendOrders(false) gives no result here, so the task is marked finished
                        // whatever the outcome.
                        sendOrders(false);

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                orsend.start();
            } else if (command.equals("SendPKO")) {

                Intent intent2 = new Intent(INFO_UPDATED);
                intent2.putExtra("infostatus", getString(R.string.otpravkapko));
                cont.sendBroadcast(intent2);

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
                    Intent intent2=new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.obnovleniyespravochnikatp));
                    cont.sendBroadcast(intent2);

                    Thread get_objects=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // In the Digest_* branches, the task is marked finished only on
                            // success. After a failure it stays open.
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
                    Intent intent2=new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.obnovleniyespravochnikakonsignaciya));
                    cont.sendBroadcast(intent2);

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
                    Intent intent2=new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.obnovleniyespravochnikadostupnostcen));
                    cont.sendBroadcast(intent2);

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
                    Intent intent2 = new Intent(INFO_UPDATED);
                    intent2.putExtra("infostatus", getString(R.string.obnovleniyespravochnikamarshruty));
                    cont.sendBroadcast(intent2);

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

                Thread updatesw=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The APK is downloaded over plain HTTP. Because of that, the
                            // signature check below decides whether the file is offered for
                            // install.
                            URL url = new URL("http://vendor.example/ver3/MobiTRADE.apk");
                            HttpURLConnection c = (HttpURLConnection) url.openConnection();
                            c.setRequestMethod("GET");
                            c.setDoOutput(true);
                            c.connect();

                            File folder = cont.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            File file = new File(folder, "MobiTRADE.apk");
                            // The streams are closed only on the normal path. If an exception
                            // happens during the copy, they are left open and the partial file
                            // stays on disk.
                            FileOutputStream fos = new FileOutputStream(file);
                            InputStream is = c.getInputStream();
                            byte[] buffer = new byte[1024];
                            int len1 = 0;
                            while ((len1 = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len1);
                            }
                            fos.close();
                            is.close();

                            // A file that does not match is deleted, and the task ends without
                            // installing anything.
                            if (!isSignedLikeThisApp(file)) {
                                file.delete();
                                // This return skips the setTaskFinished at the end of the thread,
                                // so the task is marked finished only once.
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
                        // This runs after a successful install launch and after any exception.
                        new RunExchange().setTaskFinished(cont,idTs);
                    }
                });
                updatesw.start();

            } else if (command.equals("StandardExchange")) {

                // The order is: START_READING, the license check if it is due, debts if they are
                // due, the parameter check, then receiving data and START_SENDING. The handler
                // then sends data and closes the exchange.
                Thread stexctread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Начало обмена
                        h.sendEmptyMessage(HANDLER_START_READING);

                        // Раз в три часа контролировать лицензию
                        MTUtils utils=new MTUtils();
                        long date=utils.getSystemParameterLong(cont,"lastupdatelic");
                        Calendar newTime = Calendar.getInstance(TimeZone.getDefault());
                        // 60*60*1000*3 = 10,800,000 ms, which is three hours. If "lastupdatelic"
                        // has never been set and its value is 0, the check always runs.
                        boolean b=(newTime.getTimeInMillis()-date)>60*60*1000*3;
                        if (b==true) {
                            LicControl licControl2 = new LicControl();
                            licControl2.CheckLicense(cont);
                        }

                        // Debts are not refreshed when MainActivity.fmode is 3.
                        if (MainActivity.fmode!=3) {
                            date=utils.getSystemParameterLong(cont,"lastupdatedbt");
                            newTime = Calendar.getInstance(TimeZone.getDefault());
                            b=(newTime.getTimeInMillis()-date)>60*60*1000*3;
                            if (b==true) getDebtForAllTerritories();
                        }

                        // Получение данных с сервера для сотрудника через web сервис
                        boolean checkOk=checkParameters(cont);
                        if (checkOk==false){
                            // Bad parameters end the exchange without sending, and the
                            // last-exchange time is not written.
                            h.sendEmptyMessage(HANDLER_BAD_PARAMETERS);
                        }else {
                            getDataFromOffice();

                            // Тут передать управление на обработчик полученных данных
                            h.sendEmptyMessage(HANDLER_START_SENDING);
                        }

                        // The task is marked finished right away, while sending may still be
                        // running on another thread.
                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                stexctread.start();

            } else if (command.equals("ReadMessage")) {

                Log.i("MobiTRADE","Start ReadMessage");

                Thread outemailread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getMessage();
                        new RunExchange().setTaskFinished(cont,idTs);
                    }
                });
                outemailread.start();

            } else if (command.equals("ReqPrice")) {

                Thread reqprice=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Начало обмена
                        h.sendEmptyMessage(HANDLER_START_READING);

                        // Раз в три часа контролировать лицензию
                        MyPreferences pref=new MyPreferences();
                        // This reads the preference "liclastupdate". The StandardExchange branch
                        // instead reads the system parameter "lastupdatelic", so the two
                        // three-hour timers are kept separately.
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
                            // The result is ignored, so sending starts even if this request
                            // failed.
                            goToWS("reqdata", "name", "prices");

                            h.sendEmptyMessage(HANDLER_START_SENDING);
                        }

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                reqprice.start();

            } else if (command.equals("ReqStock")) {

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
                            goToWS("reqdata", "name", "stocks");

                            getStocksForAllTerritories();

                            h.sendEmptyMessage(HANDLER_START_SENDING);
                        }

                        new RunExchange().setTaskFinished(cont, idTs);
                    }
                });
                reqprice.start();

            }else{
                new RunExchange().setTaskFinished(cont,idTs);
            }
        }else if (mode==2){

            sayStatus(getString(R.string.idetdannykh));

        }else if (mode==3){

            sayStatus(getString(R.string.idetphrmirovaniyefaila));

        }else if (mode==4) {

            // Mode 4 checks the license and then closes the exchange the same way as a full
            // exchange, recording the exchange time.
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

        // Whatever command was given, the return value comes from the superclass. For a started
        // service this is normally START_STICKY, so a restart can bring a null intent, which is
        // handled at the top of this method.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name differs from onDestroy, so the system never calls this method as part of the
     * lifecycle.
     */
    public void onDestoy(){
        super.onDestroy();
    }

    /**
     * Returns true only if the APK has the same package name as this app and the same set of
     * signatures as the installed app. A missing archive, missing or empty signatures, or any
     * exception gives false.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES reports only the signer of the current signing certificate. A key
            // rotated through signing scheme v3 does not show here.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] s = installed.signatures;
            if (a == null || s == null || a.length == 0 || s.length == 0) return false;
            // Comparing as sets means the order of the signatures does not matter, but the count
            // does: every signer must appear on both sides.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(s)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
