/*
 * Collects device-state checks, the exchange-status timestamp and its repeating alarm, the
 * catalogue of local tables, and a typed key/value store kept in the "system" table behind a
 * content provider. exchageSetStatus stamps the static MainActivity.lastExchange and broadcasts a
 * change, and exchageGetStatus reads that field back against a three-minute window. getDBTables
 * and getDBStricture both name the same 31 tables, in different orders, so code pairing them must
 * match entries by table name, not by index. The system-parameter setters and getters all trim and
 * lowercase the name and match rows on name plus type, so each Java type has its own namespace and
 * a value written through one overload is invisible to the other types' readers.
 */
package com.priritix.mobitrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Holds no fields; its methods read only their arguments, platform services, the content provider
 * or the static MainActivity.lastExchange, so a new instance can be created wherever one is
 * needed.
 */
public class MTUtils {

	public boolean isSDCardReady(){
		
		// Only MEDIA_MOUNTED counts as ready; every other state, including a read-only mount,
		// makes this return false.
		String state = android.os.Environment.getExternalStorageState();
		if(state.equals(android.os.Environment.MEDIA_MOUNTED)){ 
		    return true;
		}
		else{
			return false;
	    }
	}

	public boolean isAirplaneModeOn(Context ctx) {
		
		// The default 0 is used when the setting is absent, so a missing value reads as airplane
		// mode off.
		return Settings.System.getInt(ctx.getContentResolver(),
        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Reads the global "mobile_data" setting; if it is absent the default 0 makes this report false.
	 */
	public boolean isMobileDataOn(Context ctx) {
		
		return Settings.Global.getInt(ctx.getContentResolver(),
        "mobile_data", 0) != 0;
	}

	public boolean switchOffAirplaneMode(Context ctx) {
		
		// Returns what putInt reports about storing the value; this method changes the setting
		// only and sends no broadcast of its own.
		return Settings.System.putInt(ctx.getContentResolver(),
		Settings.System.AIRPLANE_MODE_ON, 0);
	}

	// true if the last exchange happened less than 3 minutes ago
	public boolean exchageGetStatus(Context ctx){
				
		// Zero is the "no exchange" marker written by exchageSetStatus(ctx, false), so it is
		// rejected before any time arithmetic.
		if (MainActivity.lastExchange==0){return false;}				
    	DateBuilder db = new DateBuilder();
    	long now = db.getNow();
    	// The window is 180000 ms: a last exchange 120000 ms ago gives true, while one exactly
    	// 180000 ms ago gives false because the comparison is strict.
    	if ((now - MainActivity.lastExchange)<(3*60*1000)){ 
    		return true;}
		
		return false;
		
	}

	// Setting current time to represent last online time
	public void exchageSetStatus(Context ctx, boolean status){
		
		// True stamps the current time, which opens the three-minute window checked by
		// exchageGetStatus; false writes 0, which that method treats as offline.
		if (status==true){
			DateBuilder db = new DateBuilder();
			MainActivity.lastExchange = db.getNow();
		}
		else{
			MainActivity.lastExchange = 0;
		}
		
    	// The broadcast goes out on every call, even when the stored value did not change, so
    	// receivers should not assume a transition.
    	Intent intent = new Intent("com.priritix.mobitrade.EXSTATUS_CHANGED");
        ctx.sendBroadcast(intent);
		
	}
	
	// every 15 min sends the exchange broadcast
	public void setExchangeAlarm(Context ctx, boolean state){
		
	    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	    Intent iUpdate = new Intent("com.priritix.mobitrade.ACTION_EXCHANGE");
	    // Request code 0 with an Intent carrying only this action yields a PendingIntent equal to
	    // the one scheduled earlier, which is what lets am.cancel find and remove it when state is
	    // false.
	    PendingIntent pendingActiont = PendingIntent.getBroadcast(ctx, 0, iUpdate, 0);
	    if (state==true){
	    	LogUtil.log("Alarm is activated", "MTUtils", "setExchangeAlarm", 0) ;
	    	// The first firing is 15 minutes after this call and later ones every 900000 ms; an
	    	// RTC alarm does not wake a sleeping device and is delivered once it wakes.
	    	am.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+(15*60*1000), 15*60*1000, pendingActiont);	
	    } else {
	    	LogUtil.log("Alarm is deactivated", "MTUtils", "setExchangeAlarm", 0) ;
	    	am.cancel(pendingActiont);
	    }
	    
	}

	// Array of Table Info
	public ArrayList<String[]> getDBTables(Context context) {
	        ArrayList<String[]> updtables = new ArrayList<String[]>();
	        updtables.add(new String[] {"system",context.getString(R.string.sys_settings)});
	        updtables.add(new String[] {"retails",context.getString(R.string.mretails)});
	        updtables.add(new String[] {"users",context.getString(R.string.musers)});
	        updtables.add(new String[] {"akcii",context.getString(R.string.makcii)});
	        updtables.add(new String[] {"akciigoods","Бонусные товары"});
	        updtables.add(new String[] {"stores","Склады"});
	        updtables.add(new String[] {"territory",context.getString(R.string.mterritory)});
	        updtables.add(new String[] {"pricelist",context.getString(R.string.mpricelist)});
	        updtables.add(new String[] {"nomenclature",context.getString(R.string.mnomenclature)});
	        updtables.add(new String[] {"vcln","Визиты"});
	        updtables.add(new String[] {"debts",context.getString(R.string.mdebts)});
	        updtables.add(new String[] {"specprice",context.getString(R.string.mspecprice)});
	        updtables.add(new String[] {"vizits",context.getString(R.string.zakazy)});
	        updtables.add(new String[] {"kassy",context.getString(R.string.mkassy)});
	        updtables.add(new String[] {"pko",context.getString(R.string.mpko)});
	        updtables.add(new String[] {"spcons",context.getString(R.string.mspcons)});
	        updtables.add(new String[] {"price",context.getString(R.string.mprice)});
	        updtables.add(new String[] {"ostatki",context.getString(R.string.mostatki)});
	        updtables.add(new String[] {"reserv",context.getString(R.string.mreserv)});
	        updtables.add(new String[] {"zakaz",context.getString(R.string.mzakaz)});
	        updtables.add(new String[] {"plans",context.getString(R.string.mplans)});
	        updtables.add(new String[] {"nomgroup",context.getString(R.string.mnomgroup)});
	        updtables.add(new String[] {"retailmar",context.getString(R.string.mretailmar)});
	        updtables.add(new String[] {"specdate",context.getString(R.string.mspecdate)});
	        updtables.add(new String[] {"geoinfo",context.getString(R.string.mgeoinfo)});
	        updtables.add(new String[] {"saledocs",context.getString(R.string.msaledocs)});
	        updtables.add(new String[] {"merch",context.getString(R.string.mmerch)});
	        updtables.add(new String[] {"reptask",context.getString(R.string.mreptask)});
	        updtables.add(new String[] {"log",context.getString(R.string.mlog)});
	        updtables.add(new String[] {"imess",context.getString(R.string.messages)});	        
	        updtables.add(new String[] {"targets","Цели"});	        
	        
	        return updtables;
	    }
	 
	 // Array of Table Stractures
	 public ArrayList<String[]> getDBStricture() {
	        ArrayList<String[]> updtablescripts = new ArrayList<String[]>();
	        
	        updtablescripts.add(new String[] {"retails",
	        		"retails (_id integer primary key autoincrement, sid text,parent text,code text,namelc text,name text,isgroup integer,virtual integer,addres text,hide integer, regnom text, recid text, position text, comment text, category text);"});
	        updtablescripts.add(new String[] {"debts",
	        		"debts (_id integer primary key autoincrement, did text,retail text,territory text,user text,docnum text,docdate integer,begindebt real,debt real, recid text );"});
	        updtablescripts.add(new String[] {"spcons",
	        		"spcons (_id integer primary key autoincrement, retail text,territory text,day integer,docum integer, dateset integer, datestart integer, datestop integer, recid text );"});
	        updtablescripts.add(new String[] {"nomenclature",
	        		"nomenclature (_id integer primary key autoincrement, sid text,name text,code text,parent text,unit text,barcode text,isgroup integer, artikul text, recid text );"});
	        updtablescripts.add(new String[] {"users",
	        		"users (_id integer primary key autoincrement, sid text,name text,code text,mode integer,password text, recid text );"});
	        updtablescripts.add(new String[] {"territory",
	        		"territory (_id integer primary key autoincrement, sid text,gprice text,user text,code text,name text,store text,sv text,kassa text,mode integer, recid text );"});
	        updtablescripts.add(new String[] {"stores",
	        		"stores (_id integer primary key autoincrement, sid text,code text,user text,name text, recid text );"});
	        updtablescripts.add(new String[] {"pricelist",
	        		"pricelist (_id integer primary key autoincrement, sid text,code text,name text, recid text );"});
	        updtablescripts.add(new String[] {"specprice",
	        		"specprice (_id integer primary key autoincrement, territory text,price text,prioritet integer,retail text, recid text );"});
	        updtablescripts.add(new String[] {"akcii",
	        		"akcii (_id integer primary key autoincrement, sid text,code text,name text,territory text,datestart integer,datestop integer, recid text );"});
	        updtablescripts.add(new String[] {"akciigoods",
	        		"akciigoods (_id integer primary key autoincrement, idakcii text,gcode text );"});
	        updtablescripts.add(new String[] {"vizits",
	        		"vizits (_id integer primary key autoincrement, modify integer,visit integer,retail text,price text,territory text,store text,docid text,nomerzakaza text,datazakaza integer,dayofweek integer,summazakaza real,summaskidki real,summabezskidki real,cons integer,schetfactura integer,merch integer,photo integer,geogps text,geowifi text,geogsm text,promo text,promozakaz integer,osnzakaz text,status integer,targstatus integer,delivstatus integer,delivdate integer,delivnom text,result text,datein integer,dateout integer, checked integer, allowdiscount integer,recid text, comment text, outofroute integer);"});
	        updtablescripts.add(new String[] {"vcln",
	        		"vcln (_id integer primary key autoincrement, idvisit text,modify integer,retail text,territory text,orders integer,merch integer,photo integer,geogps text,geowifi text,geogsm text,result text,datein integer,dateout integer, recid text );"});
	        updtablescripts.add(new String[] {"pko",
	        		"pko (_id integer primary key autoincrement, idpko text,nomerpko text,datapko integer,retail text,territory text,kassa text,summapko real,osdocid text,osdocnom text,osdocdata integer,osdogovor text,targstatus integer,status integer,result text,gps text,datein integer,dateout integer, recid text, mod integer );"});
	        updtablescripts.add(new String[] {"kassy",
	        		"kassy (_id integer primary key autoincrement, kid text,code text,name integer, recid text );"});
	        updtablescripts.add(new String[] {"price",
	        		"price (_id integer primary key autoincrement, good text,price text,value real, acreate integer, recid text );"});
	        updtablescripts.add(new String[] {"ostatki",
	        		"ostatki (_id integer primary key autoincrement, good text,store text,ostatok real,reserv real, recid text );"});
	        updtablescripts.add(new String[] {"reserv",
	        		"reserv (_id integer primary key autoincrement, good text,store text,zakazcode integer,reserv real, recid text );"});
	        updtablescripts.add(new String[] {"zakaz",
	        		"zakaz (_id integer primary key autoincrement, zakazcode integer,good text,territory text,zakaz real,price real, discount real, recid text );"});
	        updtablescripts.add(new String[] {"plans",
	        		"plans (_id integer primary key autoincrement, tcode text,plper text,plgrp text,plkol real,plupk real,plsum real,plpln real,plvyp real,pledp text,pldop real,plvdn real, recid text );"});
	        updtablescripts.add(new String[] {"nomgroup",
	    		    "nomgroup (_id integer primary key autoincrement, sid text,code text,name text,parent text,gruppaotkryta int,uroven int,havestock int,ostatok real,rezerv real,price real,zakaz real,summa real, recid text );"});
	    	updtablescripts.add(new String[] {"retailmar",
	    		   	"retailmar (_id integer primary key autoincrement, retail text,territory text,day1 integer,day2 integer,day3 integer,day4 integer,day5 integer,day6 integer,day7 integer, recid text );"});
	    	updtablescripts.add(new String[] {"specdate",
					"specdate (_id integer primary key autoincrement, datenow ineger,dateneed integer,prioritet integer, recid text );"});
	        
	        updtablescripts.add(new String[] {"geoinfo",
					"geoinfo (_id integer primary key autoincrement, docid text,date text,mcc text,mnc text,lac text,cid text,typeofmarker integer, latitude text, longitude text, recid text );"});
	        
	        updtablescripts.add(new String[] {"saledocs",
					"saledocs (_id integer primary key autoincrement, nomberdoc text,datedoc integer,iddoc text,osnzakaz text,orderdoc text,territory text,retail text,store text,price text,moddate integer,gps text,cons integer,summadoc real,targstatus integer,status integer, result text, backtype integer, targbacktype integer, recid text, comment text );"});
	        
	        updtablescripts.add(new String[] {"merch",
					"merch (_id integer primary key autoincrement, datevizit integer,idvizit text,photocnt text,usercode text,tcode text,rcode text,gps text,targstatus integer,status integer, result text, recid text );"});


	        updtablescripts.add(new String[] {"reptask",
	        		"reptask (_id integer primary key autoincrement, regdate int,command text,territorycode text,isdone integer,running integer,runcount int,parameter1 integer,parameter2 integer,parameter3 integer,parameter4 text,parameter5 text, recid text );"});
  
	        updtablescripts.add(new String[] {"log",
					"log (_id integer primary key autoincrement, data integer,class text,module text,position text,bag text, recid text );"});
	        updtablescripts.add(new String[] {"imess",
	        		"imess (_id integer primary key autoincrement, idmess text,dateofcreate integer,dateofdelive integer,dateofread integer,sender text,messagecontent text, recid text );"});
	        // The name/value/type triple here is the row shape that setSystemParameter and the
	        // getSystemParameter readers query; value is text for every type, so numbers and
	        // booleans are stored in string form.
	        updtablescripts.add(new String[] {"system",
					"system (_id integer primary key autoincrement, name text,value text,type text );"});
	        updtablescripts.add(new String[] {"targets",
	        		"targets (_id integer primary key autoincrement, territory text, retail text,datevizit integer,workdays integer,planqty real,planpack real,plansum real,salqty real,salpack real,salsum real);"});
	        			       
	        return updtablescripts;
	    }
	 
	/**
	 * Trims and lowercases the name, so " Last_User " and "last_user" address the same row. It
	 * looks up the row with this name and type "string", inserts one if none exists, and otherwise
	 * updates only when the stored text differs from the new value.
	 */
	public void setSystemParameter(Context ctx, String name, String value) {
		
		String lcName = name.trim().toLowerCase();
		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");
		
		Cursor cursor = ctx.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName ,"string" }, null);
		
    	ContentValues cv = new ContentValues();
    	cv.put("name", lcName);
    	cv.put("value", value);
    	cv.put("type", "string");

    	// если не находим позицию, то добавляем ее
    	if (!cursor.moveToFirst()) {
    		ctx.getContentResolver().insert(uri, cv);
    	}
    	// если нашли, то обновляем новым значением
    	else {
    		String ov = cursor.getString(cursor.getColumnIndex("value"));
    		// Skipping the update when the text is unchanged avoids a provider write; when it does
    		// run, it rewrites every row matching this name and type, not just the first one read.
    		if (!ov.equals(value)){
    			ctx.getContentResolver().update(uri, cv, "name = ? AND type = ?",new String[] { lcName,"string" });
    		}
    	}
		// The cursor is closed on both the insert and update paths once the lookup has been used.
		cursor.close();		 
		
	}
	
	/**
	 * Stores the int as decimal text under type "integer", for example 42 becomes "42". A row with
	 * the same name but another type is left untouched, and a second row is created beside it.
	 */
	public void setSystemParameter(Context ctx, String name, int value) {
		
		String lcName = name.trim().toLowerCase();		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");		
		String Svalue = String.valueOf(value);
		
		Cursor cursor = ctx.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"integer" }, null);
		
    	ContentValues cv = new ContentValues();
    	cv.put("name", lcName);
    	cv.put("value", Svalue);
    	cv.put("type", "integer");

    	// если не находим позицию, то добавляем ее
    	if (!cursor.moveToFirst()) {
    		ctx.getContentResolver().insert(uri, cv);
    	}
    	// если нашли, то обновляем новым значением
    	else {
    		String ov = cursor.getString(cursor.getColumnIndex("value"));
    		// The comparison is on text, so setting 42 over a stored "42" performs no update.
    		if (!ov.equals(Svalue)){
    			ctx.getContentResolver().update(uri, cv, "name = ? AND type = ?",new String[] { lcName,"integer" });
    		}
    	}
		cursor.close();		 
		
	}	
	
	/**
	 * Same lookup, insert and update flow as the int overload, with the value written as decimal
	 * text under type "long".
	 */
	public void setSystemParameter(Context ctx, String name, long value) {
		
		String lcName = name.trim().toLowerCase();		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");		
		String Svalue = String.valueOf(value);
		
		Cursor cursor = ctx.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"long" }, null);
		
    	ContentValues cv = new ContentValues();
    	cv.put("name", lcName);
    	cv.put("value", Svalue);
    	cv.put("type", "long");

    	// если не находим позицию, то добавляем ее
    	if (!cursor.moveToFirst()) {
    		ctx.getContentResolver().insert(uri, cv);
    	}
    	// если нашли, то обновляем новым значением
    	else {
    		String ov = cursor.getString(cursor.getColumnIndex("value"));
    		if (!ov.equals(Svalue)){
    			ctx.getContentResolver().update(uri, cv, "name = ? AND type = ?",new String[] { lcName,"long" });
    		}
    	}
		cursor.close();		 
		
	}

	/**
	 * String.valueOf turns the flag into "true" or "false", stored under type "boolean".
	 */
	public void setSystemParameter(Context ctx, String name, boolean value) {
		
		String lcName = name.trim().toLowerCase();		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");		
		String Svalue = String.valueOf(value);
		
		Cursor cursor = ctx.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"boolean" }, null);
		
    	ContentValues cv = new ContentValues();
    	cv.put("name", lcName);
    	cv.put("value", Svalue);
    	cv.put("type", "boolean");

    	// если не находим позицию, то добавляем ее
    	if (!cursor.moveToFirst()) {
    		ctx.getContentResolver().insert(uri, cv);
    	}
    	// если нашли, то обновляем новым значением
    	else {
    		String ov = cursor.getString(cursor.getColumnIndex("value"));
    		if (!ov.equals(Svalue)){
    			ctx.getContentResolver().update(uri, cv, "name = ? AND type = ?",new String[] { lcName,"boolean" });
    		}
    	}
		cursor.close();		 
		
	}	
	
	/**
	 * Reads only rows typed "string"; when there is no such row, it returns the empty string, and
	 * with several matches only the first row's value is used.
	 */
	public  String getSystemParameterStr(Context context,String name){
		
		String lcName = name.trim().toLowerCase();
		String Svalue = "";
		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");
		
		Cursor cursor = context.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"string" }, null);
		
		// если нашли, то читаем значение
		if (cursor.moveToFirst()) {
			// getColumnIndex resolves the column by name, so this does not depend on the order of
			// columns returned by the query.
			Svalue = cursor.getString(cursor.getColumnIndex("value"));
		}
		cursor.close();
		
		return Svalue;
		
	}
	
	/**
	 * Returns 0 when no "integer" row exists, so a missing setting and a stored 0 look the same to
	 * callers.
	 */
	public  int getSystemParameterInt(Context context,String name){
		
		String lcName = name.trim().toLowerCase();
		int Voutput = 0;
		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");
		
		Cursor cursor = context.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"integer" }, null);
		
		// если нашли, то читаем значение
		if (cursor.moveToFirst()) {
			String Svalue = cursor.getString(cursor.getColumnIndex("value"));
			// The cursor is closed before parsing, so a stored value that is not a decimal int
			// makes parseInt throw without leaving the cursor open.
			cursor.close();
			Voutput = Integer.parseInt(Svalue);
		} else {
			cursor.close();
		}
		
		return Voutput;
		
	}	
	
	/**
	 * Returns 0 when no "long" row exists; the result is held in a boxed Long and unboxed on
	 * return.
	 */
	public  long getSystemParameterLong(Context context,String name){
		
		String lcName = name.trim().toLowerCase();
		Long Voutput = (long) 0;
		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");
		
		Cursor cursor = context.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"long" }, null);
		
		// если нашли, то читаем значение
		if (cursor.moveToFirst()) {
			String Svalue = cursor.getString(cursor.getColumnIndex("value"));
			cursor.close();
			// A stored value that is not a valid decimal long makes parseLong throw, after the
			// cursor has already been closed.
			Voutput = Long.parseLong(Svalue);
		} else {
			cursor.close();
		}
		
		return Voutput;
		
	}	

	/**
	 * Returns false when no "boolean" row exists, so callers cannot tell a missing setting from a
	 * stored false.
	 */
	public  boolean getSystemParameterBoolean(Context context,String name){
		
		String lcName = name.trim().toLowerCase();		
		boolean Voutput = false;		
		Uri uri = Uri.parse("content://com.provider.mobitrade/system");		
		Cursor cursor = context.getContentResolver().query(uri , null, "name = ? AND type = ?",
				new String[] { lcName,"boolean" }, null);
			
		if (cursor.moveToFirst()) {
			String Svalue = cursor.getString(cursor.getColumnIndex("value"));
			cursor.close();
			// parseBoolean gives true only for "true" in any letter case; any other text, such as
			// "1" or "yes", yields false rather than an exception.
			Voutput = Boolean.parseBoolean(Svalue);
		} else {
			cursor.close();
		}
		
		return Voutput;
		
	}	
}
