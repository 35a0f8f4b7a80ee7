package com.priritix.mobitrade;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that applies exchange packets from the server to the local content provider tables. It
 * also collects the ids of applied rows in cfData and raises needUpdate* flags when the server
 * reports that a section was cut to its page size.
 */
public class ExService extends Service {
	public Context cont;
	public boolean needUpdateClients   = false;
	public boolean needUpdateClientsList   = false;
	public boolean needUpdateNomenclature = false;
	public boolean needUpdatePrices = false;
    public boolean needUpdateStocks = false;
    public boolean needUpdateCash   = false;
	
	public String QUENIED_CHANGED    = "com.priritix.mobitrade.QUENIED_CHANGED";
	public String INFO_UPDATED       = "com.priritix.mobitrade.INFO_UPDATED";

    
	public final Uri URIrawquery;

	public ArrayList<ConfirmData> cfData;

    /**
     * Applies one JSON packet section by section, in the fixed order below, and returns false if
     * the packet is for another device or if any exception escapes. Writes made before an
     * exception are kept. Sections run in this order so that "info" sets apiVersion and fmode
     * before "digest" and "stocks" read them within the same packet.
     */
    private boolean parseLineWS(String dataIn){
		JSONObject jsonData;
		Intent in = new Intent("com.priritix.mobitrade.PROGRESS_BAR");
		DateBuilder dateBuilder = new DateBuilder();
		int progress = 0;
		Integer nullint = 0;
		// The progress bar is reset to 0 of 100 before parsing. This broadcast is sent even when
		// the packet is later rejected by the device check.
		in.putExtra("progress", 0);
		in.putExtra("max", 100);
		sendBroadcast(in);
		try {
			jsonData = new JSONObject(dataIn);       
            // A packet addressed to another device is rejected before any table or parameter is
            // touched. A packet without "swid" is accepted for any device.
            if(!jsonData.isNull("swid")){
            	String swid = jsonData.getString("swid");
            	if(!swid.equals(MainActivity.devID)){
            		return false;
            	}
            }	
            				
			// firstinit 1 marks initialization complete, 2 marks the archive loaded, and 3 marks
			// both. Any other value is ignored.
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

			// Both "mode" and "mestodev" must be present as integers, or getInt throws and the
			// whole packet fails. The value of "mestodev" is read only for that check. A missing
			// "api" resets apiVersion to 0 instead of keeping the previous value.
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
			
			// Digest requests are not queued when fmode is 2. Otherwise one "Digest_<table>"
			// exchange task is queued per listed table.
			if(!jsonData.isNull("digest")){
				if(MainActivity.fmode!=2){
					JSONArray jAr = jsonData.getJSONArray("digest");
                    for(int i=0; i<jAr.length();i++){
                        JSONObject digObj = jAr.getJSONObject(i);
                        String tableNm = digObj.getString("table");
                          RunExchange ruNE = new RunExchange();

                          ruNE.addQuenie(cont, "", "Digest_"+tableNm, MainActivity.terCode, 0, 0, 0, "", "");	

                    }
				}
			}

			// Paged section. "size" is the expected total and sets the initial progress maximum,
			// defaulting to 500. A non-numeric "size" throws from parseInt and fails the packet.
			if(!jsonData.isNull("clients")) {
			    int ss = 500;
			    if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }
			    // "Begin" and "Comit" are passed as the selection of a raw query and open and
			    // close a transaction around the bulk inserts. A failure to begin is ignored, and
			    // the inserts still run.
			    try {
                    getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                } catch (Exception ex){

                }

				int szM = ss;
				JSONArray jAr = jsonData.getJSONArray("clients");
				for(int i=0; i<jAr.length();i++){
					JSONObject retailObj = jAr.getJSONObject(i);
                    // The id is added to the confirmation list before the row is read. If a later
                    // field is missing, the id is already recorded when the exception aborts the
                    // packet.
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

					// progress counts rows across all paged sections of this packet. The maximum
					// grows in steps of 100 once the count passes it. For example, with size 500,
					// row 501 raises the maximum to 600, and row 601 raises it to 700.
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

				// "1" means the server sent only one page, so clients must be requested again.
				if(!jsonData.isNull("sizeismax")) {
                    if (jsonData.getString("sizeismax").equals("1")) {
                        needUpdateClients = true;
                    }
                }
				// Adds this page's final maximum, not the row count, to the running total shown in
				// the status text.
				MainActivity.longOperRetails+=szM;						

                // If a row above throws, control goes straight to the outer catch and this commit
                // is not reached.
                try{
                    getContentResolver().query(URIrawquery, null, "Comit", null, null).close();

                    Intent intUp = new Intent(INFO_UPDATED);
                    intUp.putExtra("infostatus", getString(R.string.zagruzkaspravochnikapokupateli)+MainActivity.longOperRetails+")");
                    cont.sendBroadcast(intUp);
                } catch (Exception ex){

                    ex.printStackTrace();
                }

            }


			// Route plan rows, one per client and territory, with a flag for each weekday d1 to
			// d7.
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
                    // A row whose clcode is the nil UUID clears the whole route table instead of
                    // inserting. Such rows are still confirmed but do not advance progress.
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
			
			
			// Full replace. Every target row is deleted, including rows for territories that are
			// absent from the array.
			if(!jsonData.isNull("fastreports")){
				

				Uri uriTarg = Uri.parse("content://com.provider.mobitrade/targets");
				cont.getContentResolver().delete(uriTarg, null, null);
				
				JSONArray targsArr = jsonData.getJSONArray("fastreports");
				for(int ii=0; ii<targsArr.length(); ii++) {
		    				    
					JSONObject targObj = targsArr.getJSONObject(ii);
					ContentValues cvv = new ContentValues();
					cvv.put("territory", targObj.getString("territory"));
					// The period is stored as a date value in milliseconds, through DateBuilder.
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

			// Messages are upserted by uuid. On update, dateofcreate is reset to the current time,
			// not kept from the first receipt.
			if(!jsonData.isNull("messages")){
				Uri uimess = Uri.parse("content://com.provider.mobitrade/imess");
				JSONArray barr = jsonData.getJSONArray("messages");
				boolean nnn=false;
				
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
					nnn=true;
					// Each stored message is confirmed to the server one by one, inside the loop.
					confMessage(guid);
				}
				// MESSAGES_UPDATED is broadcast even for an empty array. A notification is shown
				// only if at least one message was stored.
				Intent intimes = new Intent("com.priritix.mobitrade.MESSAGES_UPDATED");
				sendBroadcast(intimes);
				if(nnn){
					this.sendNotification();
				}
			}

			if(!jsonData.isNull("stocks")) {
                Uri uistoc = Uri.parse("content://com.provider.mobitrade/ostatki");
                // The stock format depends on apiVersion. Versions 0 and 1 carry a single store
                // code "scode" for the whole block, and version 2 carries the store on each row as
                // "str". Any other version skips stocks entirely and writes nothing.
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
                    // The non-short-circuit & evaluates all three isNull checks. This is harmless
                    // because isNull does not throw. The block is skipped unless mode, scode and
                    // actual are all present.
                    if (!objStok.isNull("mode") & !objStok.isNull("scode") & !objStok.isNull("actual")) {
                        String mode = objStok.getString("mode");
                        String scode = objStok.getString("scode");
                        long actual = 0;

                        // An unparsable "actual" leaves 0, which is still saved as the stock
                        // timestamp.
                        try {
                            String tmp_string = objStok.getString("actual");
                            actual = dateBuilder.stringToLong(tmp_string);
                        } catch (Exception ex) {

                        }
                        new MyPreferences().setLong(cont, "oldofstocks", actual);



                        // In full mode, all rows of this store are deleted before the array is
                        // inserted, so goods missing from the array lose their stock row. Reserve
                        // is reset to 0 on every row written.
                        if (mode.equals("full")) {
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
                                    // Rows with the nil UUID as id are applied but not confirmed.
                                    if(!idstk.equals("00000000-0000-0000-0000-000000000000")) {
                                        cfData.add(new ConfirmData("stock", objStocks.getString("id")));
                                    }
                                    ContentValues cv = new ContentValues();

                                    // Accepts a decimal comma, so "12,5" is parsed as 12.5. Any
                                    // other non-numeric quantity throws and fails the packet.
                                    String valst = objStocks.getString("qty").replace(",", ".");
                                    double d = Double.parseDouble(valst);

                                    cv.put("good", objStocks.getString("nom"));
                                    cv.put("store", objStocks.getString("str"));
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
                            // Unlike other sections, sizeismax is read from inside the stocks
                            // object, not from the packet root.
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
                    // API 2 has no scode and no full mode. Only "nonfull" is applied, and any
                    // other mode only updates the stock timestamp.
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
                                    cv.put("store", objStocks.getString("str"));
                                    cv.put("ostatok", d);
                                    cv.put("reserv", (double)0);
                                    // Both the lookup and the update key on the row's own store
                                    // "str" and good "nom".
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
					String code1 = goodsObj.getString("code");
					String name  = goodsObj.getString("name");
					String unit  = goodsObj.getString("unit");
					String art   = goodsObj.getString("article");
					String codbar= goodsObj.getString("barcode");
					// A blank parent uuid is normalized to the nil UUID, which is used as the root
					// group.
					String puid  = goodsObj.getString("parentuuid").trim();
					if(puid.length()==0){
						puid = "00000000-0000-0000-0000-000000000000";
					}
					int is = goodsObj.getInt("isgroup");
					// Upsert or insert behaviour depends on insertNomenclature.
					insertNomenclature(code1, name, puid, unit, is, art, codbar, uuid);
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

            // Clears all debts of each listed territory code. Nothing is inserted here.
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

			// Inserts debts without deleting first. Repeating the same rows without a preceding
			// "dbtter" creates duplicates. The time of the last debt update is recorded after the
			// loop.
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
			// Replaces the debts of one territory. The block runs only if both "tcode" and
			// "dreport" are present, though "dreport" is not read. A missing "dbt" array still
			// clears the territory.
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

			
			// Full replace of the special-price table, including an empty array, which leaves it
			// empty.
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
					// Territories received from the server are always stored with mode "1".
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

			// Price lists are upserted by uuid and confirmed after the write.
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
                // The status text reports the number of keys in the prices object, not the number
                // of price rows.
                intUp.putExtra("infostatus", "Загрузка цен ("+String.valueOf(objprice.length())+")");
                this.cont.sendBroadcast(intUp);

                try {
                    getContentResolver().query(URIrawquery, null, "Begin", null, null).close();
                } catch (Exception ex) {

                }


                Uri uriPrice = Uri.parse("content://com.provider.mobitrade/price");

                int szM = ss;
                if (!objprice.isNull("mode")) {
                    String mode = objprice.getString("mode");
                    // In full mode, the rows of each price code in "tprs" are deleted, then the
                    // "prc" rows are inserted without a lookup. This mode does not advance
                    // progress or check sizeismax.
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

            if(!jsonData.isNull("salesconf")){
				JSONObject sc = jsonData.getJSONObject("salesconf");			
            	if((!sc.isNull("docid"))&(!sc.isNull("status"))&(!sc.isNull("comment"))){
            		String docid = sc.getString("docid").trim();
            		String cmnt  = sc.getString("comment").trim();
            		int stat  = sc.getInt("status");
            		// Status 0 with a 36-character document id marks the sale as status 5, stores
            		// the comment and queues an UpdateSales task. Any other outcome stores only
            		// the comment and clears targstatus.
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
            if(!jsonData.isNull("sales")){
				JSONArray saledocs = jsonData.getJSONArray("sales");
			
				for(int ii=0; ii<saledocs.length(); ii++){
    				JSONObject objS = saledocs.getJSONObject(ii);
        			// The existence check goes through the raw query URI with a full SELECT as the
        			// selection, then writes through the saledocs URI.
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
    				// An empty backtype is stored as "0".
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
					// Both visit bounds default to the order's "data" date and are overridden by
					// "datein" and "dateout" when present.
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
                    // The visit is found by "idvisit" when given. Otherwise it is the visit of the
                    // same client and territory whose start falls on the same day as datein.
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
						int datinn = crvizit.getInt(crvizit.getColumnIndex("datein"));
						int datoutn= crvizit.getInt(crvizit.getColumnIndex("dateout"));
						
						// An existing visit is only widened, never narrowed: datein moves earlier
						// and dateout moves later. For example, a visit from 10:00 to 10:30 and an
						// order from 09:50 to 10:20 become 09:50 to 10:30.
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
                        // A new visit gets a random idvisit when the server sent none. Its row id
                        // is taken from the last path segment of the inserted URI and stored in
                        // the order's "visit".
                        if(objS.isNull("idvisit")) {
                            cvdat.put("idvisit", UUID.randomUUID().toString());


                        } else {
                            cvdat.put("idvisit", objS.getString("idvisit"));
                            
                        }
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
        			// has() is true even for a key set to JSON null, so such a value reaches
        			// getInt or getDouble and fails the packet.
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
        			// With no "comment", an update keeps the stored comment because the column is
        			// not written.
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

		        	// The order's line code is the _id found in vizits for this docid, or -1 if
		        	// none is found. The delete runs even at -1, and lines are inserted only when
		        	// a code is found.
		        	int zakazcod=-1;
        		
	        		Cursor zk = getContentResolver().query(URIrawquery, null, "Select _id From vizits WHERE docid = ?", new String[]{objS.getString("docid")}, null);
    	    		if(zk.moveToFirst()){
					zakazcod=zk.getInt(zk.getColumnIndex("_id"));
					}
					zk.close();
					Uri goodzakaz = Uri.parse("content://com.provider.mobitrade/doccontents");
					// Order lines are replaced wholesale: all existing lines for the code are
					// deleted before the new ones are inserted.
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
                	    	// A missing line discount is stored as 0.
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
            	if((!sc.isNull("firstid"))&(!sc.isNull("secondid"))&(!sc.isNull("status"))&(!sc.isNull("comment"))){
            		String firstid = sc.getString("firstid").trim();
            		String secondid= sc.getString("secondid").trim();
            		String cmnt  = sc.getString("comment").trim();
            		int stat  = sc.getInt("status");
					// When the server assigns a new id (secondid) to a local order (firstid), the
					// order is renamed. Orders that pointed to the old id through osnzakaz are
					// repointed to the new one. Both ids must be 36 characters and must differ.
					if((firstid.length()==36) & (secondid.length()==36) & (!firstid.equals(secondid))){
						Uri docs = Uri.parse("content://com.provider.mobitrade/documents");
						ContentValues cv = new ContentValues();
						cv.put("docid", secondid);
						this.getContentResolver().update(docs, cv, "docid = ?", new String[]{firstid});
						cv.clear();
						cv.put("osnzakaz", secondid);
						this.getContentResolver().update(docs, cv, "osnzakaz = ?",new String[]{firstid});
					}
            		// Status 0 accepts the order under the new id: it sets status 5, adjusts stock
            		// through updateStock and queues UpdateOrder. Any other outcome writes the
            		// comment to the row with firstid and queues a stock refresh.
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
			if(!jsonData.isNull("cashconf")){
				JSONObject sc = jsonData.getJSONObject("cashconf");			
            	if((!sc.isNull("docid"))&(!sc.isNull("status"))&(!sc.isNull("comment"))){
            		String docid = sc.getString("docid").trim();
            		String cmnt  = sc.getString("comment").trim();
            		int stat  = sc.getInt("status");
            		// Only statuses 1, 2 and 3 are copied to the cash document. Other values leave
            		// the stored status unchanged, while the comment and the queued UpdatePKO
            		// still apply.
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

			// Full replace of the special delivery dates. Each row is confirmed by its id.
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
			// Full replace of the consignment list. Rows have no id, so an empty id is confirmed
			// once per row.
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

            // A promotion is upserted by uuid and territory. Its goods are deleted by uuid alone,
            // so they are shared across territories, and re-inserted from this row's list.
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

					// The goods are cleared even when "goods" is absent, which leaves the
					// promotion with no goods.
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

			// Stores, users and cash desks below are upserted by their key, with no deletion of
			// entries missing from the array.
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

            if(!jsonData.isNull("kassy")){
                JSONArray akass = jsonData.getJSONArray("kassy");
                Uri suri = Uri.parse("content://com.provider.mobitrade/kassy");
                for(int i=0; i<akass.length(); i++){
                    JSONObject kj = akass.getJSONObject(i);
                    String code = kj.getString("code");
                    String names= kj.getString("name");
                    Cursor uri = getContentResolver().query(suri, null, "kid = ? ", new String[]{code}, null);

                    ContentValues cvK = new ContentValues();
                    cvK.put("kid", code);
                    cvK.put("name", names);
                    if(uri.moveToFirst()){
                        getContentResolver().update(suri, cvK, "kid = ? ", new String[]{code});

                    } else {

                        getContentResolver().insert(suri, cvK);
                    }
                    uri.close();
                }
            }
            if(!jsonData.isNull("cash")){
                LogUtil.log("jsT Orders");
                Uri cashUri = Uri.parse("content://com.provider.mobitrade/pko");

                int ss = 500;
                if(!jsonData.isNull("size")) {
                    ss = Integer.parseInt(jsonData.getString("size"));

                }
                int szM = ss;
                // sizeismax is read before the rows. The flag stays set even if a row later fails.
                if(!jsonData.isNull("sizeismax")) {
                    if (jsonData.getString("sizeismax").equals("1")) {
                        needUpdateCash = true;
                    }
                }

                JSONArray pko = jsonData.getJSONArray("cash");
                for(int i = 0; i<pko.length(); i++){
                    JSONObject pk = pko.getJSONObject(i);
                    // Cash documents are upserted by docid. The result is reset to empty and
                    // osdogovor is cleared on every write.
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

            // At most one single-document section is applied, in the priority saledoc, order,
            // store. The result of insertStore is not used, so a store packet returns true.
            boolean result = true;
            if(!jsonData.isNull("saledoc")) {
    			result = insertSales(jsonData.getJSONObject("saledoc"));
            } else if(!jsonData.isNull("order")){
    			result = insertOrder(jsonData.getJSONObject("order"));
            }else if(!jsonData.isNull("store")){
    			insertStore(jsonData.getJSONObject("store"));
			}
            // Runs after every section has been applied. It is skipped when an exception aborts
            // the packet.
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


}
