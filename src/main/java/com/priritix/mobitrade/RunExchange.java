/*
 * Runs a one-at-a-time task queue stored in the reptask table and hands each task to ExService.
 * addQuenie inserts pending rows with isdone and running at 0. onReceive takes the first
 * unfinished row and either finishes it (if it is already running or has been retried too often)
 * or stamps it as running and restarts ExService with its command and parameters in the extras.
 * setTaskFinished stamps isdone and calls onReceive2, which repeats the same pick-and-launch step,
 * so finishing one task starts the next. Every pass ends by broadcasting EXSTATUS_CHANGED.
 * exchangeIsActive and HaveTask only read the queue.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Receiver of the alarms and of QUENIED_CHANGED2 that picks the next pending exchange task from
 * reptask and starts ExService for it.
 */
public class RunExchange extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent xintent) {
        String comand;
        int parameter1;
        int parameter2;
        int parameter3;
        String parameter4;
        String parameter5;
        int running = 0;
        int id;
        int runcount = 0;
        Cursor cursor;


        // Only the first row is used. ORDER BY running DESC puts a task already stamped as running
        // ahead of idle ones, and among idle ones regdate ascending gives the oldest queued task.
        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM reptask WHERE isdone = 0 ORDER BY running DESC,regdate", null, null);
        if(cursor.moveToFirst()) {
            int colRunning = cursor.getColumnIndex("running");
            int colID = cursor.getColumnIndex("_id");
            int colRunCount = cursor.getColumnIndex("runcount");
            int colComand = cursor.getColumnIndex("command");
            int colParameter1 = cursor.getColumnIndex("parameter1");
            int colParameter2 = cursor.getColumnIndex("parameter2");
            int colParameter3 = cursor.getColumnIndex("parameter3");
            int colParameter4 = cursor.getColumnIndex("parameter4");
            int colParameter5 = cursor.getColumnIndex("parameter5");

            parameter1 = cursor.getInt(colParameter1);
            parameter2 = cursor.getInt(colParameter2);
            parameter3 = cursor.getInt(colParameter3);
            parameter4 = cursor.getString(colParameter4);
            parameter5 = cursor.getString(colParameter5);
            id = cursor.getInt(colID);
            runcount = cursor.getInt(colRunCount);
            comand = cursor.getString(colComand);
            if(cursor.getInt(colRunning)>0){running=1;}
        }
        else{
            // With no pending task, id is -1, and the id >= 0 check below then starts nothing.
            id = -1;
            comand = "";
            parameter4 = "";
            parameter5 = "";
            parameter1=0;
            parameter2=0;
            parameter3=0;
        }
        cursor.close();


        // When a new trigger arrives, a task found already running is treated as done, and a task
        // with runcount above five is dropped. Both paths go through setTaskFinished, which moves
        // on to the next task. With an empty queue runcount stays 0 and id is -1, so nothing is
        // changed.
        if(running!=0){
            setTaskFinished(context,id);
        }else if(runcount>5){
            setTaskFinished(context,id);
        }else {
            if (id >= 0) {
                Uri reptaskUri = Uri.parse("content://com.provider.mobitrade/reptask");
                Calendar calendar;
                calendar = Calendar.getInstance(TimeZone.getDefault());
                ContentValues values = new ContentValues();
                // Stamping running with the current epoch seconds, which is nonzero, marks the
                // task as started. exchangeIsActive reads this stamp, and the next pass here
                // finishes the task.
                values.put("running", calendar.getTimeInMillis() / 1000);
                // runcount counts starts: a task read with runcount 5 is started and stored as 6,
                // while a task read with 6 is finished instead of started.
                values.put("runcount", runcount + 1);
                context.getContentResolver().update(reptaskUri, values, "_id=" + String.valueOf(id), null);

                Intent intent = new Intent(context, ExService.class);
                intent.putExtra("exMode", 0);
                intent.putExtra("alarmMode", false);
                intent.putExtra("taskID", id);
                intent.putExtra("command", comand);
                intent.putExtra("Parameter1", parameter1);
                intent.putExtra("Parameter2", parameter2);
                intent.putExtra("Parameter3", parameter3);
                intent.putExtra("Parameter4", parameter4);
                intent.putExtra("Parameter5", parameter5);
                // ExService is stopped and then started again, with this task's id, command and
                // parameters in the extras.
                context.stopService(intent);
                context.startService(intent);
            }
        }

        // Sent on every pass, whether or not a task was started, so listeners can refresh the
        // exchange status.
        Intent intent = new Intent("com.priritix.mobitrade.EXSTATUS_CHANGED");
        context.sendBroadcast(intent);
    }

    /**
     * Does the same selection and launch as onReceive but needs no Intent, so setTaskFinished can
     * call it. It may call setTaskFinished in turn, so a run of stale or exhausted tasks is walked
     * through recursively until one task is started or the queue is empty.
     */
    public void onReceive2(Context context) {
        String comand;
        int parameter1;
        int parameter2;
        int parameter3;
        String parameter4;
        String parameter5;
        int running = 0;
        int id;
        int runcount = 0;
        Cursor cursor;


        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM reptask WHERE isdone = 0 ORDER BY running DESC,regdate", null, null);
        if(cursor.moveToFirst()) {
            int colRunning = cursor.getColumnIndex("running");
            int colID = cursor.getColumnIndex("_id");
            int colRunCount = cursor.getColumnIndex("runcount");
            int colComand = cursor.getColumnIndex("command");
            int colParameter1 = cursor.getColumnIndex("parameter1");
            int colParameter2 = cursor.getColumnIndex("parameter2");
            int colParameter3 = cursor.getColumnIndex("parameter3");
            int colParameter4 = cursor.getColumnIndex("parameter4");
            int colParameter5 = cursor.getColumnIndex("parameter5");

            parameter1 = cursor.getInt(colParameter1);
            parameter2 = cursor.getInt(colParameter2);
            parameter3 = cursor.getInt(colParameter3);
            parameter4 = cursor.getString(colParameter4);
            parameter5 = cursor.getString(colParameter5);
            id = cursor.getInt(colID);
            runcount = cursor.getInt(colRunCount);
            comand = cursor.getString(colComand);
            if(cursor.getInt(colRunning)>0){running=1;}
        }
        else{
            id = -1;
            comand = "";
            parameter4 = "";
            parameter5 = "";
            parameter1=0;
            parameter2=0;
            parameter3=0;
        }
        cursor.close();


        if(running!=0){
            setTaskFinished(context,id);
        }else if(runcount>5){
            setTaskFinished(context,id);
        }else {
            if (id >= 0) {
                Uri reptaskUri = Uri.parse("content://com.provider.mobitrade/reptask");
                Calendar calendar;
                calendar = Calendar.getInstance(TimeZone.getDefault());
                ContentValues values = new ContentValues();
                values.put("running", calendar.getTimeInMillis() / 1000);
                values.put("runcount", runcount + 1);
                context.getContentResolver().update(reptaskUri, values, "_id=" + String.valueOf(id), null);

                Intent intent = new Intent(context, ExService.class);
                intent.putExtra("exMode", 0);
                intent.putExtra("alarmMode", false);
                intent.putExtra("taskID", id);
                intent.putExtra("command", comand);
                intent.putExtra("Parameter1", parameter1);
                intent.putExtra("Parameter2", parameter2);
                intent.putExtra("Parameter3", parameter3);
                intent.putExtra("Parameter4", parameter4);
                intent.putExtra("Parameter5", parameter5);
                context.stopService(intent);
                context.startService(intent);
            }
        }

        Intent intent = new Intent("com.priritix.mobitrade.EXSTATUS_CHANGED");
        context.sendBroadcast(intent);
    }

    /**
     * Raises the messagequenie counter in preferences by one, reading it with 0 passed as the
     * default.
     */
    public void addQuenie(Context context){
        int quenius;

        quenius = new MyPreferences().getInt(context, "messagequenie", 0);
        quenius = quenius + 1;
        new MyPreferences().setInt(context, "messagequenie", quenius);
    }

    /**
     * Queues a task with isdone and running at 0 and regdate set to the current epoch seconds;
     * regdate fixes its place in the pick order. Being offline only broadcasts a toast message,
     * and the task is still inserted.
     */
    public void addQuenie(Context context,String xProvider,String xcomand,String xterritorycode,int xParameter1,int xParameter2,int xParameter3,String xParameter4,String xParameter5){

        NetInfo netInfo = new NetInfo();
        if (!netInfo.isOnline(context)){
            Intent intent = new Intent("com.priritix.mobitrade.TOAST_UPDATED");
            intent.putExtra("message",context.getString(R.string.mainactivity_notactiveconnect));
            context.sendBroadcast(intent);
        }

        Uri reptaskUri;
        Calendar calendar;
        calendar = Calendar.getInstance(TimeZone.getDefault());
        reptaskUri = Uri.parse("content://com.provider.mobitrade/reptask");

        ContentValues values = new ContentValues();
        values.put("regdate", calendar.getTimeInMillis()/1000);
        values.put("command", xcomand);
        values.put("territorycode",xterritorycode);
        values.put("isdone", 0);
        values.put("running", 0);
        values.put("parameter1", xParameter1);
        values.put("parameter2", xParameter2);
        values.put("parameter3", xParameter3);
        values.put("parameter4", xParameter4);
        values.put("parameter5", xParameter5);

        context.getContentResolver().insert(reptaskUri,values);
    }

    /**
     * First deletes rows already marked done, then marks this task done by writing the current
     * epoch seconds into isdone. The task therefore leaves the isdone = 0 queue at once but is
     * only deleted on the next call. onReceive2 then picks and starts the next pending task.
     */
    public void setTaskFinished(Context context,int id){
        Uri reptaskUri;
        reptaskUri = Uri.parse("content://com.provider.mobitrade/reptask");

        context.getContentResolver().delete(reptaskUri, "isdone <> 0", null);

        Calendar calendar;
        calendar = Calendar.getInstance(TimeZone.getDefault());

        ContentValues values = new ContentValues();
        values.put("isdone", calendar.getTimeInMillis() / 1000);
        context.getContentResolver().update(reptaskUri, values, "_id=" + String.valueOf(id), null);

        onReceive2(context);
    }

    /**
     * Returns true when the top pending task (the largest running stamp, by the ORDER BY) was
     * stamped less than 120 seconds ago. For example, a task stamped at 1000 gives 90 and true at
     * 1090, but 130 and false at 1130. A top task with running 0 gives false.
     */
    public boolean exchangeIsActive(Context context){
        Cursor cursor;

        boolean result=false;

        Calendar calendar=Calendar.getInstance(TimeZone.getDefault());

        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM reptask WHERE isdone = 0 ORDER BY running DESC,regdate", null, null);
        if(cursor.moveToFirst()) {
            long running=cursor.getInt(cursor.getColumnIndex("running"));
            long secondsRunning=calendar.getTimeInMillis()/1000-running;
            do{
                if(running>0&&secondsRunning<120){result=true;break;}
            }while(cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Returns true if any pending task's command matches comand under LIKE, so % and _ inside
     * comand act as wildcards.
     */
    public boolean HaveTask(Context context,String comand){
        Cursor cursor;

        boolean result=false;

        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, "SELECT * FROM reptask WHERE isdone = 0 AND command Like ?", new String[] {comand}, null);
        if(cursor.moveToFirst()) {result=true;}
        cursor.close();
        return result;
    }
}
