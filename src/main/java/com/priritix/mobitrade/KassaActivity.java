/*
 * Lists the rows of the pko table, read through the app's content provider and grouped under one
 * date header per day, and lets the user change a row's target status, edit its sum in
 * KassaInputActivity, or find a row by scanning a QR code. A tap on a row, or a matching scan,
 * copies that row's fields into the shared selected* fields, and the menu listeners and openPKO
 * read them later. Each status change is written to the provider and followed by a
 * QUENIED_CHANGED2 broadcast. The receiver registered in onResume answers it by calling
 * updateFilter, which rebuilds aList through getKassa and repaints the adapter. The Wi-Fi and cell
 * collectors fill their own lists and share no state with the list screen.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class KassaActivity extends Activity {
	
	final String LOG_TAG = "mobiTRADELogs";
	
	 ProgressDialog pd; 
	 private BroadcastReceiver rec;
	 
	 /**
	  * Opened on the "settings" file, which holds the territory code, the fltoday marker, and the
	  * work and delivery filter dates; onCreate, createNewFilter and the date callback all write
	  * to it.
	  */
	 SharedPreferences mSettings;
	 private static final String APP_PREFERENCES = "settings";
	 private static final String APP_PREFERENCES_TERRITORY = "territory";
	 private static final String APP_PREFERENCES_FLTODAY = "fltoday";
	 private static final String APP_PREFERENCES_FLDATEOFWORK = "dateofwork";
	 private static final String APP_PREFERENCES_FLDELIVERYDATE = "deliverydate";
	 
	 /**
	  * Selection state: the click listeners and findDoc write these fields together, and the menu
	  * listeners, openPKO, viewPKO, createCopy and udalitVizit read them, so a menu action always
	  * acts on the row that was picked last.
	  */
	 public int selectedItem = 0;
	 public String selectedRetail = "";
	 public String selectedNom = "";
	 public Double selectedSumm;
	 /**
	  * Row key taken from idpkostr; it is bound to the idpko column in the menu updates, compared
	  * with promozakaz in udalitVizit, and appended to the documents URI in createCopy.
	  */
	 public String tecVizit;
	 public int selectedStat = 0;
	 public int targStatus = 0;
	 public int kolZakazov = 0;
	 public int sumZakazov = 0;
	 
	 public Context cont; 
	 Handler h;
	 
	 public boolean fl01 = true;
	 public boolean fl02 = true;
	 public boolean fl03 = true;
	 public boolean fl04 = true;
	 public boolean fl05 = true;
	 
	 /**
	  * Chooses the target of the date picker: when true, the picked date becomes flDateOfWork and
	  * is saved as dateofwork; when false, it becomes flDateOfDelivery and is saved as
	  * deliverydate. onCreateDialog(4) reads from the same field that this flag selects.
	  */
	 public boolean flFindMode = true;
	 
	 public String terCode;
	 updKassaList ulv;
	 
	 public ArrayList<kassaData> aList;
	 public ListView clList;
	 public kassaAdapter catAdapter;
	 public Button bFl01;
	 public Button bFl02;
	 public Button bFl03;
	 public Button bFl04;
	 public Button bFl05;
	 
	 public TextView tvWorkDate;
	 public String flDateOfWork;
	 public String flDateOfDelivery; 
	 /**
	  * Set once in onCreate to DateBuilder.getNowDate(); the menu actions write it as datapko, and
	  * deleteOldDoc uses it as the cut-off.
	  */
	 public long workDate;
	 
	 public Cursor c;
	 public boolean needUpdate = true;
	 
	 public TextView flChernovik;
	 public TextView flOtpravlena;
	 public TextView flNaOtpravku;
	 public TextView flPrinyata;
	 public TextView flOshibka;
	 
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.kassa_list);

	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	    
	    pd = new ProgressDialog(this); 
		pd.setTitle(getString(R.string.zagruzkadannykh)); 
		pd.setMessage(getString(R.string.zhdite));   
	    
	    cont=this;
	    
	    // создаем отображаемый контент
	    aList = new ArrayList<kassaData>();
	    
	    clList = (ListView) findViewById(R.id.zakazyList);
	    
	    // читаем настройки, если фильтр не сегодняшний то создаем новый
	    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		 // If no territory was ever saved, terCode stays null rather than empty.
		 if (mSettings.contains(APP_PREFERENCES_TERRITORY)) {
			 terCode = mSettings.getString(APP_PREFERENCES_TERRITORY, "");
		 }
		 DateBuilder dtb = new DateBuilder();
		 // When the saved fltoday value differs from today's date-only string, the filter dates
		 // are reset to today; when the key is missing, they are also reset, so the filters never
		 // carry over from an earlier day.
		 if (mSettings.contains(APP_PREFERENCES_FLTODAY)) {
			 String ftt = mSettings.getString(APP_PREFERENCES_FLTODAY, "");
			 if (!ftt.equals(dtb.getNowDateOnly())) {
				createNewFilter();
			 }
		 } else {
			 createNewFilter();
		 }
		 workDate = dtb.getNowDate();
	    
		 tvWorkDate = (TextView) findViewById(R.id.textPKOWDate);
		 tvWorkDate.setText(dtb.getReadable(workDate)); 
		 
	    catAdapter = new kassaAdapter(this, aList);
	    
	    clList.setAdapter(catAdapter);
	    
	    // A short tap copies the row at pos into the selection fields and opens the action list
	    // (dialog 1).
	    clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
	        	
	        	selectedItem = aList.get(pos).idpko;
	        	selectedRetail = aList.get(pos).retailname;
	        	selectedSumm = aList.get(pos).summapko;
	        	tecVizit = aList.get(pos).idpkostr;
	        	selectedStat = aList.get(pos).status;
	        	targStatus = aList.get(pos).targstatus;
	        	selectedNom = aList.get(pos).nomerpko; 
	        	
	        	// removeDialog drops the cached dialog, so showDialog runs onCreateDialog again
	        	// rather than reusing the first instance.
	        	removeDialog(1);
				showDialog(1);
	        }
	      });
	    
	    // Works like the short tap but does not set selectedNom, which keeps the value left by the
	    // last tap or scan. Returning false reports the long press as not consumed.
	    clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
	            
	        	selectedItem = aList.get(pos).idpko;
	        	selectedRetail = aList.get(pos).retailname;
	        	selectedSumm = aList.get(pos).summapko;
	        	tecVizit = aList.get(pos).idpkostr;
	        	selectedStat = aList.get(pos).status;
	        	targStatus = aList.get(pos).targstatus;
	        	
	        	removeDialog(1);
				showDialog(1);
	        	
	            return false;
	        }
	    });	   
	  }
	  
	 
	 /**
	  * Makes two deletions through the provider. The first removes rows with status 1 or 3 that
	  * are dated before workDate, unless their datein equals workDate. The second removes rows
	  * whose kassa value is not listed in the kassy table.
	  */
	 public void deleteOldDoc() {
			Uri uri = Uri.parse("content://com.provider.mobitrade/pko");
			
			// workDate is concatenated into the SQL as a number; it is never null because onCreate
			// assigns it.
			this.getContentResolver().delete(uri, "(status = 1 or status = 3) AND datapko < " + workDate + " AND (datein IS NULL OR datein <> " + workDate + " )", null);
			// а теперь надо почистить от документов без кассы
			this.getContentResolver().delete(uri, "not kassa in (SELECT kid FROM kassy)", null);	
	 }

	 /**
	  * Reloads synchronously on the calling thread. getKassa clears and refills aList, and
	  * notifyDataSetChanged then lets the list view redraw from it.
	  */
	 public void updateFilter() {
		getKassa();  
		catAdapter.notifyDataSetChanged();	
	 }
	  
	 /**
	  * Waits two seconds on a background thread, then calls notifyDataSetChanged on the UI thread
	  * in onPostExecute. It repaints the current aList and does not reload it; an interrupt only
	  * ends the wait early.
	  */
	 class updKassaList extends AsyncTask<Void, Void, Void> {
	   		
	   		@Override
	   		protected Void doInBackground(Void... params) {
	   			
	   			try {
	   		        TimeUnit.SECONDS.sleep(2);
	   		    } 
	   			catch (InterruptedException e) {
	   		        e.printStackTrace();
	   		    }
	   			
	   			return null;
	   		}		
		
	   		@Override
	   		protected void onPostExecute(Void result) {
	   			super.onPostExecute(result);
	   			
	   	        catAdapter.notifyDataSetChanged();
	   	        
	   			}
	   		}	   
		   

	 /**
	  * Static lookup from TelephonyManager network type constants to their display names; the
	  * static block lower in the class fills it once, when the class is loaded.
	  */
	 public static Map<Integer, String> networkTypeStr;
	 public static final String GSM = "gsm";
	 public static final String CDMA = "cdma";
	    
	    private TelephonyManager tm;
	    private WifiManager wifi;
	    private List<CellInfo> cellInfos;
	    private List<WifiInfo> wifiInfos;
	    private String radioType;
	    
	    /**
	     * Rebuilds aList from one raw SQL query on the rawquery URI. The query joins each pko row
	     * to its retail and territory names and orders the rows by date, then by lowercase retail
	     * name, then by number. A header row is inserted whenever the day changes, so aList mixes
	     * header and data rows, and positions in it are not row ids.
	     */
	    public void getKassa() {
	    	
	    	aList.clear(); 
	    	
	    	Uri uriDoc = Uri.parse("content://com.provider.mobitrade/rawquery");
	    	
	    	new DateBuilder().getNowDate();
	    	
	    	String qr = "SELECT PKO.*, rtl.name AS name, rtl.addres, ter.name AS tername "			
			+ "FROM pko AS PKO left outer join retails as rtl ON PKO.retail = rtl.sid "
			+ "left outer join territory as ter ON PKO.territory = ter.sid "
			+ "ORDER BY PKO.datapko, rtl.namelc, PKO.nomerpko";	 
	    	
	    	String dateOfWork = "";
	    			
	    	Cursor c = this.getContentResolver().query(uriDoc, null, qr, null, null);	
				 
	    	// An empty result skips the loop and leaves aList empty, since it was cleared above.
	    	if (c.moveToFirst()) {	
				
				long lastDay = 0;
				// чередование строк списка
				int rowType = 0;
				
				do {		
					LogUtil.log("ttt 0 "+c.getString(c.getColumnIndex("nomerpko")) );
					
					
					long dt = c.getInt(c.getColumnIndex("datapko"));
					// Rows are grouped by the start of their day, not by their exact time. The
					// first row of a new day adds a header with type 2 and status 100 that holds
					// the readable date; findDoc relies on status 100 to skip these headers.
					long srvVal = new DateBuilder().getBeginOfDay(dt);				
					dateOfWork = new DateBuilder().getReadable(srvVal);	
					
					// новый день - создаем заголовок
					if (lastDay != srvVal) {
						// надо показать строку с датой
						aList.add(new kassaData(2,  dateOfWork,   "", "", "", "", 0.0, 0, "", "", "", "", "", 100, 0, ""));
						lastDay = srvVal;
					}
					
					// osdocdata is cut to the start of its day and turned into readable text in
					// the same way as datapko.
					String osDocDate = new DateBuilder().getReadable((new DateBuilder().getBeginOfDay(c.getInt(c.getColumnIndex("osdocdata") ))));
					

					// rowType supplies the alternating row style; the readable day string goes in
					// as the row's date text.
					aList.add(new kassaData(rowType,   c.getString(c.getColumnIndex("name")),   c.getString(c.getColumnIndex("retail")), c.getString(c.getColumnIndex("tername")), 
							c.getString(c.getColumnIndex("nomerpko")), dateOfWork, c.getDouble(c.getColumnIndex("summapko")), c.getInt(c.getColumnIndex("_id")),
							 c.getString(c.getColumnIndex("idpko")),  c.getString(c.getColumnIndex("osdocid")), c.getString(c.getColumnIndex("osdocnom")), 			
							 osDocDate, c.getString(c.getColumnIndex("osdogovor")), c.getInt(c.getColumnIndex("status")), c.getInt(c.getColumnIndex("targstatus")), c.getString(c.getColumnIndex("result"))
							));	
					// XOR flips rowType between 0 and 1 and is not reset when a header is added.
					// For example, two rows on one day and one on the next give header, row 0, row
					// 1, header, row 0.
					rowType ^= 1;
									
					LogUtil.log("ttt 1 "+c.getString(c.getColumnIndex("nomerpko")) );
					
				} while (c.moveToNext());
			}
			// The local cursor hides the field c and is closed here after the list is built.
			c.close();
	    }
	  
	    public void butCloseZakaz_Click(View v) {
			
			finish();
		}
		  
	    /**
	     * showDialog does not block, so updateFilter runs right after the dialog is requested, not
	     * after the user chooses.
	     */
	    public void fl_Click(View v) {		
	 		
			// показываем выбор опций 
	    	showDialog(3);
	    	
	    	updateFilter();
		}
	    
	    /**
	     * Starts the QR Droid scan intent and asks for the complete result. If no app handles the
	     * intent, startActivityForResult throws ActivityNotFoundException, which is caught here
	     * and shown as a toast.
	     */
	    public void butScanCode_onClick(View v) {		
			 
	    	try {
				  Intent intent = new Intent("la.droid.qr.scan");
				  intent.putExtra("la.droid.qr.complete",true);
				  
				  // Request code 5 sends the scan result to findDoc in onActivityResult.
				  startActivityForResult(intent, 5);
				} catch (Exception e){
				  Toast.makeText(cont, getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
				} 
		}
	    
	    // КОНТЕКСТНОЕ МЕНЮ 
	    DialogInterface.OnClickListener myClickListener00 = new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		    
	    		    Uri uriDoc = Uri.parse("content://com.provider.mobitrade/pko");
	    		    
					ContentValues values = null; 	
					
					// Sent after the change, so the screen's receiver refreshes the list.
					Intent intent = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");
					
					// whichButton is the position in dialog 1's item list. Positions 0, 1 and 2
					// set targstatus to 1, 2 and 3 with the matching result text, today's datein,
					// an empty gps and mod = 1, always on the row whose idpko equals tecVizit.
					// Position 3 opens the sum editor, and the result is handled in
					// onActivityResult under request code 3.
					switch (whichButton) {
					case 0: // ОПЛАЧЕНО
						
						values = new ContentValues();
						values.put("targstatus", 1);
						values.put("datapko", workDate);
						values.put("result", getString(R.string.oplachenoozhotpravki));
						values.put("datein", (new DateBuilder().getNow()));
						values.put("gps", "");
						values.put("mod", 1);
		      		    
		      		    getContentResolver().update(uriDoc, values, "idpko = ?",
		      		            new String[] { tecVizit });
						
						break;

					case 1: // ОТМЕНИТЬ ОПЛАТУ

						// жду отправки
						values = new ContentValues();
						values.put("targstatus", 2);
						values.put("datapko", workDate);
						values.put("result", getString(R.string.otmenaplatezhaozhidayetotpravku));
						values.put("datein", (new DateBuilder().getNow()));
						values.put("gps", "");
						values.put("mod", 1);
		      		    
		      		    getContentResolver().update(uriDoc, values, "idpko = ?",
		      		            new String[] { tecVizit });
						
						break;

					case 2: // УДАЛИТЬ 
						values = new ContentValues();
						values.put("targstatus", 3);
						values.put("datapko", workDate);
						values.put("result", getString(R.string.udaleniyepkoozhidayetotpravku));
						values.put("datein", (new DateBuilder().getNow()));
						values.put("gps", "");
						values.put("mod", 1);
		      		    
		      		    getContentResolver().update(uriDoc, values, "idpko = ?",
		      		            new String[] { tecVizit });
						
						break;

					case 3: // ИЗМЕНИТЬ СУММУ
						
						openPKO();
						
						break;
					}
					sendBroadcast(intent);
	    	  }
	    };
	    
	    DialogInterface.OnClickListener myClickListener001 = new DialogInterface.OnClickListener() {
	    	  // Position 0 clears targstatus and result for the selected row and reloads the list;
	    	  // position 1 opens the editor and then reloads the list. The reload runs before the
	    	  // editor returns anything.
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		Log.d(LOG_TAG, "d" + whichButton);
	    		
					switch (whichButton) {
					case 0: // сбрасываем статус

		    		    Uri uriToUpdate = Uri.parse("content://com.provider.mobitrade/pko");			
						
						ContentValues values = new ContentValues();
						    
						values.put("targstatus", 0);
						values.put("datapko", workDate);
						values.put("result", ""); 
		      		    
		      		    getContentResolver().update(uriToUpdate, values, "idpko = ?",
		      		            new String[] { tecVizit });
		      		    
		      		 	updateFilter();
						
						break;
	    
					case 1: // открываем ПКО
						
						openPKO();
						
						updateFilter();
						
						break;

					}
					 
	    	  }
	    };
	    
	    
	    /**
	     * Dispatches by item position: 0 runs pokazatSvoistva and 1 runs createCopy.
	     */
	    DialogInterface.OnClickListener myClickListener01 = new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		Log.d(LOG_TAG, "d" + whichButton);
					switch (whichButton) {
					case 0: // ПОКАЗАТЬ СВОИСТВА 
						
						pokazatSvoistva();
						
						break;
	    
					case 1: // СОЗДАТЬ КОПИЮ
						
						createCopy();
									
						break;

					}
					 
	    	  }
	    };
	    
	    /**
	     * Here the same two actions sit one position lower, at 1 and 2, so position 0 does
	     * nothing.
	     */
	    DialogInterface.OnClickListener myClickListener02 = new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		Log.d(LOG_TAG, "d" + whichButton);
					switch (whichButton) {
					case 1: // ПОКАЗАТЬ СВОИСТВА
						
						pokazatSvoistva();
						
						break;
	    
					case 2: // СОЗДАТЬ КОПИЮ СТРАНИЦЫ
						
						createCopy();
						
						break;

					}
					 
	    	  }
	    };
	    
	    DialogInterface.OnClickListener myClickListener03 = new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		Log.d(LOG_TAG, "d" + whichButton);
					switch (whichButton) {
					case 0: // ПОКАЗАТЬ СВОИСТВА 
						
						pokazatSvoistva();
						
						break;
	    
					case 1: // СОЗДАТЬ КОПИЮ СТРАНИЦЫ
						
						createCopy();
						
						break;
					}
	    	  }
	    };
	    
	    /**
	     * Position 1 rebuilds and shows dialog 2, and positions 2 and 3 run the two actions;
	     * position 0 does nothing.
	     */
	    DialogInterface.OnClickListener myClickListener04 = new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		Log.d(LOG_TAG, "d" + whichButton);
					switch (whichButton) {
					case 1: // показываем диалог 2
						
						removeDialog(2);
						
						showDialog(2);				
						
						break;
						
					case 2: // ПОКАЗАТЬ СВОИСТВА
							
						pokazatSvoistva();
							
						break;
	    
					case 3: // СОЗДАТЬ КОПИЮ СТРАНИЦЫ
						
						createCopy();
						
						break;
					}
					 
	    	  }
	    };
	    
	    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	          Calendar myCalendar = Calendar.getInstance();
	          
	          // Seconds and milliseconds keep the current time's values; only the year, month and
	          // day are read back below.
	          myCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);
	          
	      	  int cyear = myCalendar.get(Calendar.YEAR);
	      	  int cmonth = myCalendar.get(Calendar.MONTH);
	      	  int cday = myCalendar.get(Calendar.DAY_OF_MONTH);
	      	  
	      	  String cMont = Integer.toString(cmonth+1);
	      	  
	      	  // Builds a twelve-character text value: the year, a two-digit month (from the
	      	  // zero-based Calendar month plus one), a two-digit day, and "0000". For example,
	      	  // month index 2 and day 5 add "03" and "05".
	      	  String fDateOfWork = Integer.toString(cyear);
	      	  if (cmonth+1<10){
	      		fDateOfWork += "0"+cMont;
	      	  }
	      	  else {
	      		fDateOfWork += cMont;
	      	  }
	      	  
	      	  if (cday<10){
	      		fDateOfWork +="0"+Integer.toString(cday);
	      	  }
	      	  else {
	      		fDateOfWork += Integer.toString(cday);
	      	  }
	      	  fDateOfWork += "0000";
	      	  
	      	  if (flFindMode) {
	      		flDateOfWork = fDateOfWork;
	      		
	      		// сохраняем это как рабочий день и год 		
	      		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	      		SharedPreferences.Editor editor = mSettings.edit();
	      		
	      		editor.putString(APP_PREFERENCES_FLDATEOFWORK, flDateOfWork);
	      		// commit writes synchronously, so the saved value is in place before updateFilter
	      		// runs.
	      		editor.commit();  
	      	  } else {
	      		flDateOfDelivery = fDateOfWork;
	      		
	      		SharedPreferences.Editor editor = mSettings.edit();
	      		editor.putString(APP_PREFERENCES_FLDELIVERYDATE, flDateOfDelivery);
	      		editor.commit();  
	      	  }
	      	  
	      	  updateFilter();
	        }
	      };
	    
	    /**
	     * Only the positive button deletes. It first removes the linked documents and then prunes
	     * reserv rows that no longer belong to a visit with status 1 or 2.
	     */
	    DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		if (whichButton == Dialog.BUTTON_POSITIVE) {
	    				udalitVizit();		
	    				
	    				updateReserv();
	    		}
	    	}
	    };
	    
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    	
	    	// Id 1 is the four-item action list, id 2 gives a builder with no title or items, and
	    	// id 4 is the date picker. Any other id falls through to an empty alert.
	    	switch (id) {
	    	
	    	case 1: // ВЫБОР ДЕЙСТВИЯ
	    		
	    		String[] items = {getString(R.string.oplachen), getString(R.string.otmenitplatezh),  getString(R.string.udalit), getString(R.string.izmenitsummu)};
	    		    	        
		    	adb.setTitle(R.string.vybordeystviya); 
		    	adb.setItems 
		    		    (items, 
		    	         myClickListener00
		    	        );
	    		break;
	    		
	    	case 2:
	    		
	    		break;
	    		
	    	case 4: // ВЫБОР ДАТЫ	
	    		int dYear, dMonth, dDay;
	    		
	    		if (flFindMode) { 
	    			// Precondition: the chosen date string must hold at least eight leading
	    			// digits, in year, month, day order; otherwise substring or parseInt throws.
	    			// The month is reduced by one, because DatePickerDialog expects a zero-based
	    			// month.
	    			dYear = Integer.parseInt(flDateOfWork.substring(0, 4));
	    			dMonth = Integer.parseInt(flDateOfWork.substring(4, 6))-1;
	    			dDay = Integer.parseInt(flDateOfWork.substring(6, 8));
	    		} else {
	    			dYear = Integer.parseInt(flDateOfDelivery.substring(0, 4));
	    			dMonth = Integer.parseInt(flDateOfDelivery.substring(4, 6))-1;
	    			dDay = Integer.parseInt(flDateOfDelivery.substring(6, 8));
	    		}
	    		
	    		return new DatePickerDialog(this, myCallBack, dYear, dMonth, dDay);
	    		
	    		
	    	} 
	    	return adb.create();
	    }
	    
	    @Override
	    protected void  onPrepareDialog (int id, Dialog dialog) {
	    }
	    
	    /**
	     * Looks up every document whose promozakaz equals tecVizit. For each one, it deletes both
	     * the document and its contents through their id-suffixed URIs, then reloads the list.
	     */
	    public void udalitVizit() {
			
			ArrayList<Integer> zaList = new ArrayList<Integer>();
			
			Uri uriDoc = Uri.parse("content://com.provider.mobitrade/documents");
			
			// tecVizit is concatenated into the selection without quotes, so it is compared as a
			// bare SQL value.
			Cursor cursor = this.getContentResolver().query(uriDoc, null, "promozakaz = "+tecVizit, null, null);
			if (cursor.moveToFirst()) {
				do {
					zaList.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				while (cursor.moveToNext());
			}
					
			// удаляем документы и их содержимое
			for (int i = 0; i < zaList.size(); i++) {
				 
				Log.d("mobiTRADELogs",Integer.toString(zaList.get(i)));
				
				// The document row and its contents use the same numeric id, one under documents
				// and one under doccontents.
				uriDoc = Uri.parse("content://com.provider.mobitrade/documents/"+Integer.toString(zaList.get(i)));
				
				this.getContentResolver().delete(uriDoc, null, null);
				
				uriDoc = Uri.parse("content://com.provider.mobitrade/doccontents/"+Integer.toString(zaList.get(i)));
				
				this.getContentResolver().delete(uriDoc, null, null);
			}
			
			getKassa();
			catAdapter.notifyDataSetChanged();	
		}
	    
	    /**
	     * Opens KassaInputActivity in mode 0 (editing), passing the selected row. Request code 3
	     * makes onActivityResult store the returned sum.
	     */
	    public void openPKO() {
	    	Intent intent = new Intent(this, KassaInputActivity.class);
	    
			intent.putExtra("mode", 0);
			intent.putExtra("retailname", selectedRetail);
			intent.putExtra("idpko", selectedItem);
			intent.putExtra("summapko", selectedSumm);
			intent.putExtra("nomerpko", selectedNom);
			
			
			startActivityForResult(intent, 3);
	    }
	    
	    /**
	     * Same extras in mode 1 (viewing) under request code 4; onActivityResult acts only on
	     * codes 3 and 5, so this screen's result is ignored.
	     */
	    public void viewPKO() {
	    	Intent intent = new Intent(this, KassaInputActivity.class);
	    	
			intent.putExtra("mode", 1);
			intent.putExtra("retailname", selectedRetail);
			intent.putExtra("idpko", selectedItem);
			intent.putExtra("summapko", selectedSumm);
			intent.putExtra("nomerpko", selectedNom);
			
			
			startActivityForResult(intent, 4);
	}
	    
	    /**
	     * A new receiver is registered on every resume and unregistered on pause. The list is
	     * reloaded at once and repainted again after the two-second task.
	     */
	    @Override
	    protected void onResume() {
	      
	    	IntentFilter filter = new IntentFilter("com.priritix.mobitrade.QUENIED_CHANGED2");
	    	
	    	// создаем BroadcastReceiver
	        rec = new BroadcastReceiver() {
	     	   @Override
	     	      public void onReceive(Context context, Intent intent) {

	     	       	// обновляем список
	     	   		updateFilter();
	     	      }
	     	};
	     	// регистрируем (включаем) BroadcastReceiver
	     	registerReceiver(rec,
	     	    new IntentFilter(filter)); 
	     	
	     	super.onResume();
	    	       
	      // The synchronous reload fills the list before the screen shows, and the delayed task
	      // adds one more repaint.
	      updateFilter();
	      
	      ulv = new updKassaList();
	      ulv.execute();
	    }

	    @Override
	    protected void onPause() {
	    	// Pairs with the registration in onResume, so only one receiver instance is live while
	    	// the screen is in front.
	    	unregisterReceiver(rec);
	    	super.onPause();
	    }
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	// A result with no Intent, such as a plain cancel, is dropped before the request code
	    	// is checked.
	    	if (intent == null) return;
	    	Log.d("mobiTRADELogs", ""+requestCode);
	    	// с кодом 3 возвращается окно ввода ПКО
	    	if (requestCode == 3) {
	    		
	    		LogUtil.log("cash send");
				
				Uri uriDoc = Uri.parse("content://com.provider.mobitrade/pko");
				ContentValues values = null; 	
    			
    			values = new ContentValues();
    			// Stores the returned sum (0 if the extra is missing) with targstatus 1, today's
    			// date as datapko and the returned gps. The row is matched by _id against the
    			// idpko extra, which defaults to 0.
    			values.put("summapko", intent.getDoubleExtra("summapko", 0));
    			values.put("targstatus", 1);
    			values.put("datapko", (new DateBuilder().getNowDate()));
    			values.put("datein", (new DateBuilder().getNow()));
    			values.put("gps", intent.getStringExtra("gps"));
    			values.put("result", getString(R.string.oplachenoozhidayetotp));
    			
    			this.getContentResolver().update(uriDoc, values, "_id = "+ intent.getIntExtra("idpko", 0), null);
    			
	
	    		LogUtil.log("cash send");
	    		getKassa();
	    		catAdapter.notifyDataSetChanged();	
	    		
	    		// создаем задание отработки очереди SendPKO	    		
	    		RunExchange ob = new RunExchange();
	    		// After the row is saved, a SendPKO job is queued through RunExchange, and the
	    		// broadcast tells the receiver registered in onResume to reload.
	    		ob.addQuenie(cont, "", "SendPKO", "", 0, 0, 0, "", "");
	    		
	    		Intent queueIntent = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");
	    		sendBroadcast(queueIntent); 
	    	}

			// результат сканирования QR-кода
	    	if (requestCode == 5){
	    		findDoc(intent.getExtras().getString("la.droid.qr.result"));
	    	}
	    }
	    
	    public void putTable(String dt) {
	    }
	    
	    
	    /**
	     * Matches a scanned code against the loaded list. Only a trimmed code of exactly 19
	     * characters is handled, and only its first 15 characters are read. The first match
	     * selects that row and opens it.
	     */
	    private void findDoc(String codeStr) {
	    	LogUtil.log("QRDroid "+codeStr+" "+codeStr.length());
	    	codeStr = codeStr.trim();
	    	if (codeStr.length() == 19) {
	    		// символы 0-2 это тип документа
	    		// символы 3-10 это номер
	    		// символы 11-14 это год
	    		String nomOtg = codeStr.substring(0, 3);
	    		String tip = "";
	    		// The prefixes 100, 101 and 102 each map to a string resource that is put before
	    		// the eight-digit number. Any other prefix leaves both parts empty, so only a row
	    		// whose number is the empty string can then match.
	    		if (nomOtg.equals("100")) {
	    			tip = getString(R.string.akt); 
	    			nomOtg = codeStr.substring(3,11);
	    		} else
	    			if (nomOtg.equals("101")) {
	    			tip = getString(R.string.ast);
	    			nomOtg = codeStr.substring(3,11);
	    		} else
	    			if (nomOtg.equals("102")) {
		    			tip = getString(R.string.kst);
		    			nomOtg = codeStr.substring(3,11);
		    		} else {
		    			tip = "";
		    			nomOtg = "";
		    		}		    		
	    		
	    		String year = codeStr.substring(11,15);
	    		
	    		nomOtg = tip+nomOtg;
	    		
	    		// Здесь ищем документ
	    		for(int pp=0; pp<aList.size();pp++) {
	    			
	    			// пропускаем строки заголовков и со статусом 2
	    			if (!(aList.get(pp).status == 100 | aList.get(pp).status == 2)) {
			
		    			boolean numberMatches = nomOtg.equals(aList.get(pp).nomerpko);
		    			String dataPP = aList.get(pp).datapko;
		    			// The year is matched as a substring of the row's date text, not as a
		    			// separate field.
		    			boolean yearMatches = dataPP.contains(year);
	    			
						if (numberMatches & yearMatches) {
							// устанавливаем где мы и можем ли мы выбрать документ по кнопкам
			    			// что бы работали меню
			    			selectedItem = aList.get(pp).idpko;
			    			selectedRetail = aList.get(pp).retailname;
			    			selectedSumm = aList.get(pp).summapko;
			    			tecVizit = aList.get(pp).idpkostr;
			    			selectedStat = aList.get(pp).status;
			    			targStatus = aList.get(pp).targstatus;
			    			selectedNom = aList.get(pp).nomerpko;	    			
			    			 
			    			// если можно то открываем для ввода, иначе на просмотр
			    			if (aList.get(pp).status == 0 && aList.get(pp).targstatus < 10) {
			    				openPKO(); 
			    			} else {
			    				viewPKO();
			    			}
			    			// The search stops at the first match in list order, which is the
			    			// date, retail and number order used by getKassa.
			    			return;
						} 
	    			}
	    		}
	    	}	    	
	    }
	    
	    static {
	    	networkTypeStr = new HashMap<Integer, String>();
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO_0");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO_A");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
	    	networkTypeStr.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "UNKNOWN");
	    }
	    
	    /**
	     * Resets the filter to today. It stores today's date-only string as both fltoday and
	     * dateofwork, and the long from DateBuilder.getDate as deliverydate. commit writes
	     * synchronously, so onCreate sees the new values.
	     */
	    private void createNewFilter() {
			String nFiltr = "";
			
			DateBuilder dtb = new DateBuilder();
			nFiltr = dtb.getNowDateOnly(); 
		    
			mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		      		
		    SharedPreferences.Editor editor =mSettings.edit();
		      		
		    // установим фильтр для работы
		    editor.putString(APP_PREFERENCES_FLTODAY, nFiltr);
		    editor.putString(APP_PREFERENCES_FLDATEOFWORK, nFiltr);
		    editor.putLong(APP_PREFERENCES_FLDELIVERYDATE, dtb.getDate(this));
		    editor.commit();	
		}

	    private void pokazatSvoistva() {
		}

		/**
		 * Opens ZakazActivity in mode 0 with datafrom set to tecVizit, so the new order is built
		 * from the selected one.
		 */
		private void createCopy() {
			// создаем новый заказ на основании текущего
			
			Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
			
			Cursor cD = this.getContentResolver().query(uri, null, null, null, null);
			if (cD.moveToFirst()) {
	 			// When the source document's osnzakaz is non-zero, nothing is opened. When the
	 			// query finds no row, the check is skipped and the screen still opens.
	 			if (cD.getInt(cD.getColumnIndex("osnzakaz")) != 0) {
	 				// нельзя на основании - уже заказ на основании 
	 				return;
	 			}
			}
			
			Intent intent = new Intent(this, ZakazActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("idzakaza", 0);
            intent.putExtra("datafrom", tecVizit); 
			
			startActivity(intent);		 
		}
		
		/**
		 * Refills wifiInfos with one entry per scan result, but only while Wi-Fi is on. It then
		 * starts a new scan at most once every WIFI_SCAN_TIMEOUT milliseconds.
		 */
		public void collectWifiInfo() {
	        	        	        		
	            wifiInfos.clear();
	   
	            if (wifi != null && wifi.isWifiEnabled()) {
	                final List<ScanResult> scanResults = wifi.getScanResults();
	                if (scanResults != null && scanResults.size() > 0) {
	                    for (final ScanResult scanResult : scanResults) {
	                        final WifiInfo wifiInfo = new WifiInfo();
	                        scanResult.BSSID.toUpperCase();
	                        final char[] bytes = scanResult.BSSID.toUpperCase().toCharArray();
	 
	                        for (char c : bytes) {
	                        }
	                        wifiInfos.add(wifiInfo);
	                    }
	                }
	                // Initiate wifi scans every 30 sec if possible
	                final long currentTime = System.currentTimeMillis();
	                // If the clock has moved back below the last scan time, the time is reset
	                // without scanning. For example, with lastWifiScanTime at 0, the first call
	                // scans; a call 10 s later does not; a call 31 s after the first scans again.
	                if (lastWifiScanTime > currentTime) {
	                    lastWifiScanTime = currentTime;
	                } else if (currentTime - lastWifiScanTime > WIFI_SCAN_TIMEOUT) {
	                    lastWifiScanTime = currentTime;
	                    wifi.startScan();
	                }
	            }
	        	        	        		
	    }	
		
		
		/**
		 * Refills cellInfos with one entry for each neighbouring cell that has a usable id; it
		 * returns at once when tm is null.
		 */
		public void collectCellInfo() {
			
			if (tm == null) {
				return;
			}
	        
	        cellInfos.clear();
	
	        // Add neighbor cells        
	        
			Log.d("mtLog_WIFI", "19 "+"");
	        
	        final List<NeighboringCellInfo> neighbours = tm.getNeighboringCellInfo();
	        for (final NeighboringCellInfo neighbour : neighbours) {
	        	
	    		int cid = neighbour.getCid();	    	
	    		Log.d("mtLog_WIFI", "19 "+cid);
	    		
                try { 
                	NeighboringCellInfo.class.getMethod("getLac", emptyParamDesc);
        	    } catch (Throwable th) {
        	    }

        		int signalStrengthsAsu = neighbour.getRssi();

                // при неизвестном cid пробуем получить psc через рефлексию
                if (cid == -1) {
                	cid = -1;
                	try { 
                        // When getCid gives -1, the PSC is read through reflection. If the method
                        // is missing or the call fails, the exception is swallowed and cid stays
                        // -1.
                        Method m = NeighboringCellInfo.class.getMethod("getPsc", emptyParamDesc);
                        if (m != null) {
             				cid = (Integer) m.invoke(neighbour, emptyParam);
             			}
                        else {
                        	cid = -1;
                        }
                	} catch (Throwable th) {
                	}
                }
	            // Neighbours whose cid is still -1 after that fallback are not added.
	            if (cid != -1) {
	            	if (signalStrengthsAsu != 99) {
	            		GSM.equals(radioType);
	            	}
	                final CellInfo cellInfo = new CellInfo();
	                cellInfos.add(cellInfo);
	            }
	        }
		}
	

		/**
		 * Shared empty argument arrays for the no-argument reflective lookups and calls in
		 * collectCellInfo.
		 */
		private static final Class[] emptyParamDesc = new Class[0];
	    
		private static final Object[] emptyParam = new Object[0];
		
	    private static final long WIFI_SCAN_TIMEOUT = 30000L;

	    /**
	     * Starts at 0, so the first collectWifiInfo call with Wi-Fi on always starts a scan.
	     */
	    private long lastWifiScanTime;
	    
	    /**
	     * Deletes reserv rows whose zakazcode does not point to a vizits row with status 1 or 2.
	     */
	    public void updateReserv() {
			
			Uri uriDoc = Uri.parse("content://com.provider.mobitrade/reserv");
			
			this.getContentResolver().delete(uriDoc, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 1 OR  vizits.status = 2)", null);
			
	}

	    
	    /**
	     * Neither class has fields, so the collectors record only how many entries were found.
	     */
	    private class WifiInfo {
	    }
	    
	    private class CellInfo {
	    }
	    
	    
}
