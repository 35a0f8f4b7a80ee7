/*
 * Edits one order document. The header lives in sodZakaza and the order lines in tekZakaz, while
 * aList holds the rows of a group tree that catAdapter shows. onCreate builds or loads the header,
 * then buttons, dialogs and activity results change its fields. Each change calls updateForms to
 * redraw the header and runs saveVizit with a numeric action code, which writes the matching
 * columns through the content provider on a background thread. Line quantities come back from
 * InputActivity and the client choice from ClientsActivity, both through onActivityResult. When
 * positioning is enabled, location fixes fill geogps and are saved too.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * All state sits in instance fields that are shared by UI callbacks, dialog listeners and
 * saveVizit.doInBackground, which reads sodZakaza and tekZakaz on a worker thread.
 */
public class ZakazActivity extends Activity {

	/**
	 * Two keypad panels, shown by SayKBD_Click and hidden again by the butFGo case of butFG_Click.
	 */
	private View mnPanel_02_111;
	private View mnPanel_02_112;
	/**
	 * Totals area, hidden while the keypad is on screen and restored when it closes.
	 */
	private View catTovTotal;
	/**
	 * Shows the digits typed so far, and after a search the match count or a short list of
	 * matches.
	 */
	public TextView twFind;
	private Button butSayKBD;
	
	/**
	 * Rows currently shown in the list. getIe rebuilds it, and the index of a row is what onClick
	 * sends to InputActivity as "position" and what onActivityResult later replaces.
	 */
	public ArrayList<TekZakazData> aList;
	/**
	 * Lines of the order, at most one per goods code after onActivityResult merges a result. Their
	 * sums feed updateSumZakaza, and saveVizit action 8 turns them into reserv rows.
	 */
	public ArrayList<TekZakazTemp> tekZakaz;
	public ListView clList;
	public ZakazData sodZakaza;
	/**
	 * Each entry is read as [0] = price code and [1] = price name by dialog 0 and myClickListener;
	 * null until a client is known.
	 */
	public ArrayList<String[]> prices;
    /**
     * Set before a child activity starts and reset in onStop, so that stop is told apart from the
     * user leaving.
     */
    public boolean notSave = false;
    /**
     * sids of groups that getIe shows even when their gruppaotkryta flag is not 1. addOpenGroup
     * fills it with whole parent chains.
     */
    public ArrayList<String> openGroup;
    public String terCode="";
    public String devID;
    public TekZakazCatalogAdapter catAdapter;
    public String tecCode="";
    /**
     * Id from the "idzakaza" extra; 0 means a new order. saveVizit writes the header to documents/
     * plus this value.
     */
    public int nomZakaza;
    /**
     * Read-only flag. updateForms only ever sets it to true, so once an order is seen as read-only
     * it stays so for the life of the activity.
     */
    public boolean rOnly=false;
    /**
     * sid found by the keypad search; getPrices marks the matching row and records its index in
     * selectedPosition.
     */
    public String selectedItem="";
    /**
     * Index of the last row appended to aList. getIe resets it to -1 and every append increments
     * it first, so it equals aList.size() - 1.
     */
    public int sPosition=-1;
    public int selectedPosition=-1;
    /**
     * Digits typed on the keypad. A search starts once it holds at least three characters after
     * trimming.
     */
    public String findGood="";
    /**
     * Parallel lists filled by dialog 1, so that index i in both refers to the same promo row
     * picked in myClickListenerS.
     */
    public ArrayList<String> nameOfAK, codeOfAK;
    public Context cont;
    /**
     * Number of showLocation calls since updateGeo last reset it; after the second call, updates
     * are removed.
     */
    public int gpsCounter=0;
	private LocationManager locationManager;


    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    
	ViewFlipper flipper;
	/**
	 * The Forward pair is set by SwipeRight and the Backward pair by SwipeLeft before flipping.
	 */
	Animation animFlipInForward;
	Animation animFlipOutForward;
	Animation animFlipInBackward;
	Animation animFlipOutBackward;
	
	/**
	 * A fling counts only when the horizontal travel exceeds 80 pixels. For example, with x moving
	 * from 300 to 200 (100 > 80) on the goods page, SwipeLeft runs; a rightward fling on the head
	 * page runs SwipeRight. The non-short-circuit & evaluates both sides, and the method reports
	 * every fling as consumed.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(e1.getX()-e2.getX()>80 & (flipper.getCurrentView() == findViewById(R.id.zakazFlGoods))) {
				SwipeLeft();
		    } else if(e2.getX()-e1.getX()>80 & (flipper.getCurrentView() == findViewById(R.id.zakazFlHead))) {
	    		SwipeRight();
	    	}
		    return true;
		}
    };
    
	/**
	 * Receives touch events from onTouchEvent and passes them to the listener above.
	 */
	GestureDetector gestureDetector=new GestureDetector(getBaseContext(), simpleOnGestureListener);

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Builds the screen, then picks one of four header sources: a blank new order, a copy of
	 * another order's header, a promo order based on another order, or an existing document loaded
	 * with its lines.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.zakaz);
	  // The layout is locked to portrait, and the soft keyboard starts hidden.
	  setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  cont = this;
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      // locationManager is obtained only for posEnable 0 or 2; updateGeo and onPause test the same
      // values before using it.
      if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
          locationManager = (LocationManager)
                  getSystemService(Context.LOCATION_SERVICE);
      }

	  // terCode drives the store lookup, the price lists, the promo list and the territory column
	  // written on order lines.
	  terCode=new MyPreferences().getString(this,"territory");
	  devID=new MyPreferences().getString(this,"id");
	  
	  nameOfAK = new ArrayList<String>();
	  codeOfAK = new ArrayList<String>();
	  
      Intent intent = getIntent();
      // All three extras default to 0. idosnzakaza names a base order for a promo order, and
      // datafrom names an order whose header is copied.
      nomZakaza = intent.getIntExtra("idzakaza", 0);
      int nomOsnZakaza = intent.getIntExtra("idosnzakaza", 0);
      int dataFrom = intent.getIntExtra("datafrom", 0);
		
	  mnPanel_02_111 = (View) findViewById(R.id.kll1);
	  mnPanel_02_112 = (View) findViewById(R.id.kll2);
	  catTovTotal = (View) findViewById(R.id.catTovTotal);
	  twFind = (TextView) findViewById(R.id.twFind);
	  twFind.setText("");
	  // The keypad and the search text start hidden until SayKBD_Click shows them.
	  mnPanel_02_111.setVisibility(View.GONE);
	  mnPanel_02_112.setVisibility(View.GONE);
	  twFind.setVisibility(View.GONE);

	  butSayKBD = (Button) findViewById(R.id.butSayKBD);
	  // The keypad button is hidden when both showArt and showBar are false.
	  if (MainActivity.showArt == false & MainActivity.showBar == false) {
		  butSayKBD.setVisibility(View.GONE);
	  }


      aList = new ArrayList<TekZakazData>();
	  clList = (ListView) findViewById(R.id.lvCatTov);
      tekZakaz = new ArrayList<TekZakazTemp>();
      openGroup = new ArrayList<String>();
	  // The adapter is given aList itself, so later changes to aList appear only after
	  // notifyDataSetChanged.
	  catAdapter = new TekZakazCatalogAdapter(this, aList);
	  clList.setAdapter(catAdapter);
	  
	  flipper = (ViewFlipper)findViewById(R.id.zakazListFlipper);
	
	  animFlipInForward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipin);
	  animFlipOutForward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipout);
	  animFlipInBackward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipin_reverse);
	  animFlipOutBackward = AnimationUtils.loadAnimation(cont, R.anim.zakaz_flipout_reverse);
	
	  if (this.nomZakaza == 0) {										// новый заказ
		  // A random UUID string becomes the docId of any new header.
		  String gcMT=UUID.randomUUID().toString();
		  // zd is the default delivery date from DateBuilder.getDate; czakaza is the current time,
		  // used for both datein and dateout.
		  long zd = new DateBuilder().getDate(this);
		  long czakaza = new DateBuilder().getNow();
		  if (nomOsnZakaza==0) {
			  // A blank header gets "00000000" as retail and price code, and onClick refuses to
			  // open line input while either code still equals it.
			  if (dataFrom==0) {    											// создаем новый заказ
				  String retailName = getString(R.string.zakazactivity_selectretail);
				  String priceName = getString(R.string.zakazactivity_selectprice);
				  String territory = this.terCode;
				  String docId = gcMT;
				  String skladCode = getSkladCodeByTerritory(this.terCode);
				  int cons = 0;
				  String retailCode = "00000000";
				  String priceCode = "00000000";
				  int allowDiscount = 1;
				  String comment = "";
				  // Arguments follow the same order getZakazHead uses: 0, id, modify, retail,
				  // retailname, price, pricename, territory, docid, datazakaza, geogps, geowifi,
				  // geogsm, promo, promoname, osnzakaz, datein, dateout, skladcode, summa, kol,
				  // dostupnostConsignacii, cons, schetfactura, merch, photo, promozakaz, status,
				  // targstatus, allowdiscount, comment.
				  sodZakaza = new ZakazData(
						  0,
						  0,
						  1,
						  retailCode,
						  retailName,
						  priceCode,
						  priceName,
						  territory,
						  docId,
						  zd,
						  null,
						  null,
						  null,
						  null,
						  null,
						  null,
						  czakaza,
						  czakaza,
						  skladCode,
						  0,
						  0,
						  false,
						  cons,
						  0,
						  0,
						  0,
						  0,
						  0,
						  0,
						  allowDiscount,
						  comment);
			  } else {
// здесь копирование заказа
				  ZakazData ageZakaza = getZakazHead(dataFrom);
				  // Client, price list, totals, cons and schetfactura come from the source header,
				  // while territory and store come from this device's settings and a fresh docId
				  // and dates are used.
				  String retailCode = ageZakaza.retailcode;
				  String retailName = ageZakaza.retailname;
				  String priceCode = ageZakaza.pricecode;
				  String priceName = ageZakaza.pricename;
				  String territory = this.terCode;
				  String docId = gcMT;
				  String skladCode = getSkladCodeByTerritory(this.terCode);
				  double summa = ageZakaza.summazakaza;
				  double kol = ageZakaza.kolzakaza;
				  boolean consAvailable = ageZakaza.dostupnostConsignacii;
				  int cons = ageZakaza.cons;
				  int schetfactura = ageZakaza.schetfactura;
				  int merch = 0;
				  int photo = 0;
				  // nomOsnZakaza is 0 in this branch, so the copy is never marked as a promo
				  // order.
				  int promozakaz = nomOsnZakaza;
				  int status = 0;
				  int targstatus = 0;
				  int allowDiscount = ageZakaza.allowdiscount;
				  String comment = "";
				  sodZakaza = new ZakazData(
						  0,
						  0,
						  1,
						  retailCode,
						  retailName,
						  priceCode,
						  priceName,
						  territory,
						  docId,
						  zd,
						  null,
						  null,
						  null,
						  null,
						  null,
						  null,
						  czakaza,
						  czakaza,
						  skladCode,
						  summa,
						  kol,
						  consAvailable,
						  cons,
						  schetfactura,
						  merch,
						  photo,
						  promozakaz,
						  status,
						  targstatus,
						  allowDiscount,
						  comment);
				  
				  Uri docuri = Uri.parse("content://com.provider.mobitrade/doccontents/"+ageZakaza.idzakaza);
					
				  // tekZakaz is still empty here, so getIe shows only top groups and
				  // updateSumZakaza resets the copied summa and kol to 0.
				  getIe("");

				  updateSumZakaza();
				  updateForms();
				
			  }
		  } else {
			  // Builds a promo order on top of the base header. It takes the base client,
			  // datazakaza and cons flags, puts the fixed code "000000100" with the promo label in
			  // the price fields, and passes the base nomerzakaza in the osnzakaz position.
			  ZakazData hzor = getZakazHead(nomOsnZakaza);
			  String retailCode = hzor.retailcode;
			  String retailName = hzor.retailname;
			  String priceName = getString(R.string.zakazactivity_promo);
			  String priceCode = "000000100";
			  String territory = this.terCode;
			  String docId = gcMT;
			  long datazakaza = hzor.datazakaza;
			  String osnZakaz = hzor.nomerzakaza;
			  String skladCode = getSkladCodeByTerritory(this.terCode);
			  int merch = 0;
			  boolean consAvailable = hzor.dostupnostConsignacii;
			  int cons = hzor.cons;
			  int schetfactura = 0;
			  int photo = 0;
			  int promozakaz = nomOsnZakaza;
			  int status = 0;
			  int targstatus = 0;
			  int allowDiscount = hzor.allowdiscount;
			  String comment = "";
			  sodZakaza = new ZakazData(
					  0, 
					  0,
					  1,
					  retailCode,
					  retailName,
					  priceCode,
					  priceName,
					  territory,
					  docId,
					  datazakaza,
					  null,
					  null,
					  null,
					  null,
					  null,
					  osnZakaz,
					  czakaza,
					  czakaza,
					  skladCode,
					  0,
					  0,
					  consAvailable,
					  cons,
					  schetfactura,
					  merch,
					  photo,
					  promozakaz,
					  status,
					  targstatus,
					  allowDiscount,
					  comment);
				  
		  }
		  
	  } else {													// редактируеме заказ
		  // skladcode is overwritten with the store of the current territory. prices is loaded
		  // before the lines, so dialog 0 has entries for an edited order.
		  sodZakaza = getZakazHead(this.nomZakaza);
		  sodZakaza.skladcode = getSkladCodeByTerritory(this.terCode);
		  updateForms();
		  prices = new Pricing().getActualPrices(cont, sodZakaza.retailcode, this.terCode);
// здесь загрузка заказа		
	      loadOldZakaz();
	  }
	
	  // Runs for every branch; for a blank new order this is the only redraw.
	  updateForms();

	  Uri uri = Uri.parse("content://com.provider.mobitrade/nomgroup");
	  Cursor cursor = getContentResolver().query(uri, null, null, null, null);

      if (cursor.moveToFirst()) {
    	  int cols=cursor.getColumnCount();
    	  while (true) {
    		  String t="";
    		  for (int i=0;i<cols;i++) { t=t+cursor.getColumnName(i)+"="+cursor.getString(i)+" "; }
    		  if (cursor.moveToNext()==false) { break; }
    	  }
      }
      cursor.close();

	  
	  // Ignored while rOnly. Type 0 rows open InputActivity. Type 1 rows, which are groups, reset
	  // openGroup to the clicked group's chain, its child groups and the chains of every ordered
	  // line, then rebuild. Other types, such as the type 4 ordered-line rows, do nothing.
	  clList.setOnItemClickListener(new OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		TekZakazData gsd=aList.get(position);
        	
	        if (!rOnly) {
	        	if (gsd.goodstype ==0) {
	        		onClick(position, gsd.goodscode, gsd.goodsname, gsd.goodscena, gsd.goodsostatok, gsd.goodsreserv, gsd.goodssumma,gsd.goodszakaz);
	        	} else {
		        	if (gsd.goodstype ==1) {
	        			// Clearing first collapses every previously opened branch that is not
	        			// re-added below.
	        			openGroup.clear();
	        			addOpenGroup(gsd.goodscode);
		        		Uri uri = Uri.parse("content://com.provider.mobitrade/nomgroup");
		        		// Each child group of the clicked one is opened, so its subgroups appear
		        		// as rows.
		        		Cursor cursor = getContentResolver().query(uri, null, "parent = ?", new String[] {gsd.goodscode}, null);
		        		if (cursor.moveToFirst()) {
		        			while (true){
		        				int objuser = cursor.getColumnIndex("sid");
		        				addOpenGroup(cursor.getString(objuser));
		        				if (cursor.moveToNext()==false){break;}
		        			}
		        		}
		        		cursor.close();
		        		// Groups holding ordered lines stay expanded, so those lines remain
		        		// visible after the rebuild.
		        		for (int i = 0; i < tekZakaz.size(); i++) {
		        			addOpenGroup(tekZakaz.get(i).goodsparentcode);
		        		}
	        			// Passing the group code makes getIe list the goods of this group through
	        			// getPrices.
	        			getIe(gsd.goodscode);
	        			catAdapter.notifyDataSetChanged();
	        		} 
	        	}

	        }
	    }
	  });

      // The three creation branches set comment to an empty string, so only a header loaded from
      // the provider can carry the "New*" or "Copy*" marker. Such a marker is blanked and a
      // location fix is requested.
      if (sodZakaza.comment!=null) {
          if (sodZakaza.comment.equals("New*") || (sodZakaza.comment.equals("Copy*"))) {
              sodZakaza.comment = "";
              EditText editText = (EditText) findViewById(R.id.etComment);
              editText.setText(sodZakaza.comment);
              updateGeo();
          }
      }

	}
	
	/**
	 * Swaps the keypad button and totals area for the keypad panels and search text.
	 */
	public void SayKBD_Click(View v) {
	      mnPanel_02_111.setVisibility(View.VISIBLE);
	      mnPanel_02_112.setVisibility(View.VISIBLE);
		  twFind.setVisibility(View.VISIBLE);
	      butSayKBD.setVisibility(View.GONE);
	      catTovTotal.setVisibility(View.GONE);
		  
	}


	
	public void changeCode_click(View v) {


	}
	
	/**
	 * Cycles MainActivity.textSizeInOrder through 0, 1, 2 and back to 0, then redraws the list so
	 * the adapter applies it.
	 */
	public void changeSize_click(View v) {
		MainActivity.textSizeInOrder++;
		if (MainActivity.textSizeInOrder>2) {
			MainActivity.textSizeInOrder=0;
		}
		catAdapter.notifyDataSetChanged();
	}

    public void putTable(String uid) {
    }

	
	 /**
	  * Digit buttons append to findGood. butFGx clears it and rebuilds the top-level list. butFGo
	  * closes the keypad and clears the search. Every path then falls through to the search below.
	  */
	 public void butFG_Click(View v) {
		 switch (v.getId())
		   {
		   	 case R.id.butFG0: 
		   		 findGood=findGood+"0"; break;
		   	 	 
		   	 case R.id.butFG1: 
		   		 findGood=findGood+"1"; break;
		   		 
		   	 case R.id.butFG2: 
		   		 findGood=findGood+"2"; break;
		   		 
		   	 case R.id.butFG3: 
		   		 findGood=findGood+"3"; break;

		   	 case R.id.butFG4: 
			   	 findGood=findGood+"4"; break;

		   	 case R.id.butFG5: 
			   	 findGood=findGood+"5"; break;

		   	 case R.id.butFG6: 
			   	 findGood=findGood+"6"; break;

		   	 case R.id.butFG7: 
			   	 findGood=findGood+"7"; break;

		   	 case R.id.butFG8: 
			   	 findGood=findGood+"8"; break;

		   	 case R.id.butFG9: 
			   	 findGood=findGood+"9"; break;

		   	 case R.id.butFGx: 
			   	 findGood=""; 
			   	 getIe("");
			     catAdapter.notifyDataSetChanged();
			   	 break;

		   	 case R.id.butFGo: 
			   	 mnPanel_02_111.setVisibility(View.GONE);
			     mnPanel_02_112.setVisibility(View.GONE);
				 twFind.setVisibility(View.GONE);
			     butSayKBD.setVisibility(View.VISIBLE);
			     catTovTotal.setVisibility(View.VISIBLE);
			     findGood="";
			   	 break;

		   	 default:
		   	   break;
		   }
    	// Nothing is queried below three characters: "12" only echoes the digits, while "123"
    	// searches.
    	twFind.setText(findGood);   
    	if (findGood.trim().length()>=3) {
    		// The pattern reaches the query through a bound argument, wrapped in % on both sides
    		// so it matches anywhere in the column.
    		String SQL = "SELECT sid,artikul,name,parent FROM nomenclature WHERE ";
    		String[] strs = {};
    		// showArt and showBar pick the columns searched. Both false and both true search
    		// artikul and barcode alike.
    		if (MainActivity.showArt == false & MainActivity.showBar == false) {
        		SQL = SQL+"(artikul LIKE ? or barcode LIKE ?)";
        		strs = new String[] {"%" + findGood + "%", "%" + findGood + "%"};
    		} else if (MainActivity.showArt == true & MainActivity.showBar == false) {
        		SQL = SQL+"(artikul LIKE ?)";
        		strs = new String[] {"%" + findGood + "%"};
			} else if (MainActivity.showArt == false & MainActivity.showBar == true) {
				SQL = SQL+"(barcode LIKE ?)";
				strs = new String[] {"%" + findGood + "%"};
			} else if (MainActivity.showArt == true & MainActivity.showBar == true) {
				SQL = SQL+"(artikul LIKE ? or barcode LIKE ?)";
				strs = new String[] {"%" + findGood + "%", "%" + findGood + "%"};
			}
    		Uri cur=MainActivity.URIrawquery;
			Cursor cursor = getContentResolver().query(cur, null, SQL, strs, null);
			// Exactly one match opens its parent group and scrolls to it. Two to ten matches are
			// listed as artikul:name lines. Eleven or more show only the count; zero leaves just
			// the typed digits.
			if (cursor.getCount()>0) {
			   	twFind.setText(findGood+getString(R.string.naydeno)+cursor.getCount());
			   	String fGoods=findGood+getString(R.string.naydeno)+cursor.getCount();
    			if (cursor.getCount()==1){
    				if (cursor.moveToFirst()) {
    					int objuser = cursor.getColumnIndex("parent");
    					// selectedItem must be set before getIe, because getPrices compares rows
    					// against it while building; it is cleared again once the list is built.
    					selectedItem=cursor.getString(cursor.getColumnIndex("sid"));
    					getIe(cursor.getString(objuser));
        			    catAdapter.notifyDataSetChanged();
        			    // selectedPosition stays -1 when getPrices did not mark the row, for
        			    // instance when its ostatok is not above 0, and then no scroll happens.
        			    if (selectedPosition>=0) {
        			    	clList.smoothScrollToPosition(this.selectedPosition);
        			    }
				        findGood="";
				        selectedItem="";
        			    twFind.setText("");
    				}
    			} else { // больше одной записи
    				if (cursor.getCount()<11) {
			    		if (cursor.moveToFirst()){
		    				int objuser = cursor.getColumnIndex("artikul");
		    				int objname = cursor.getColumnIndex("name");
		    				while (true){
		    				  fGoods=fGoods+"\n"+cursor.getString(objuser)+":"+cursor.getString(objname);
		    				  if (cursor.moveToNext()==false){break;}
		    				}
    					   	twFind.setText(fGoods);
		    			}
    				}
    			}
			}
		   	cursor.close();
    		
    	}
		   
		    
	}

	/**
	 * Reads one documents row by id into a ZakazData, or returns null when no row exists.
	 * skladcode is left null and kol 0, while dostupnostConsignacii and promoname are filled by
	 * extra lookups afterwards.
	 */
	private ZakazData getZakazHead(int idzakaza) {
		
		LogUtil.log("oz "+idzakaza);
		Uri cur=Uri.parse("content://com.provider.mobitrade/documents/"+idzakaza);
		Cursor cursor = getContentResolver().query(cur, null, null, null, null);
		LogUtil.log("oz r "+cursor.getCount());
        int idIndex = cursor.getColumnIndex("_id");
        int modifyIndex = cursor.getColumnIndex("modify");
        int retailIndex = cursor.getColumnIndex("retail");
        int retailnameIndex = cursor.getColumnIndex("retailname");
        int priceIndex = cursor.getColumnIndex("price");
        int pricenameIndex = cursor.getColumnIndex("pricename");
        int territoryIndex = cursor.getColumnIndex("territory");
        int docidIndex = cursor.getColumnIndex("docid");
        int datazakazaIndex = cursor.getColumnIndex("datazakaza");
        int summazakazaIndex = cursor.getColumnIndex("summazakaza");
        int consIndex = cursor.getColumnIndex("cons");
        int schetfacturaIndex = cursor.getColumnIndex("schetfactura");
        int merchIndex = cursor.getColumnIndex("merch");
        int photoIndex = cursor.getColumnIndex("photo");
        int geogpsIndex = cursor.getColumnIndex("geogps");
        int geowifiIndex = cursor.getColumnIndex("geowifi");
        int geogsmIndex = cursor.getColumnIndex("geogsm");
        int promoIndex = cursor.getColumnIndex("promo");
        int promozakazIndex = cursor.getColumnIndex("promozakaz");
        int osnzakazIndex = cursor.getColumnIndex("osnzakaz");
        int statusIndex = cursor.getColumnIndex("status");
        int targstatusIndex = cursor.getColumnIndex("targstatus");
        int dateinIndex = cursor.getColumnIndex("datein");
        int dateoutIndex = cursor.getColumnIndex("dateout");
        int allowdiscountIndex = cursor.getColumnIndex("allowdiscount");

        int commentIndex = cursor.getColumnIndex("comment");

        
        ZakazData gsd =null;
        if (cursor.moveToFirst()) {
              	
	          gsd = new ZakazData(
	        		0,
	        		cursor.getInt(idIndex),
		        	cursor.getInt(modifyIndex),
		        	cursor.getString(retailIndex),
		        	cursor.getString(retailnameIndex),
		        	cursor.getString(priceIndex),
		        	cursor.getString(pricenameIndex),
		        	cursor.getString(territoryIndex),
		        	cursor.getString(docidIndex),
		        	cursor.getLong(datazakazaIndex),
		        	cursor.getString(geogpsIndex),
		        	cursor.getString(geowifiIndex),
		        	cursor.getString(geogsmIndex),
		        	cursor.getString(promoIndex),
		        	null,
		        	cursor.getString(osnzakazIndex),
	        	cursor.getLong(dateinIndex),
	        	cursor.getLong(dateoutIndex),
	        	null,
		        	cursor.getLong(summazakazaIndex),
		        	0,
		        	false,
		        	cursor.getInt(consIndex),
		        	cursor.getInt(schetfacturaIndex),
		        	cursor.getInt(merchIndex),
		            cursor.getInt(photoIndex),
		            cursor.getInt(promozakazIndex),
		        	cursor.getInt(statusIndex),
		        	cursor.getInt(targstatusIndex),
					cursor.getInt(allowdiscountIndex),
					cursor.getString(commentIndex)
	        		);
	        } 
        cursor.close();
        if (gsd!=null) {
    		// Recomputed from spcons for the stored retail, territory and date instead of being
    		// read from the row.
    		gsd.dostupnostConsignacii=dostupnostConsignacii(gsd.retailcode, gsd.tercode, gsd.datazakaza);
    		// promoname is looked up only when a promo code is stored; otherwise it stays as the
    		// constructor left it.
    		if (gsd.promocode!=null) {
	            gsd.promoname=getPromonameByCode(gsd.promocode);
	        }
        }
    	return gsd;
	}

    /**
     * Returns the name of the promoakcii row with this sid, or "" when none exists.
     */
    private String getPromonameByCode(String objcode) {
        String promoname="";

        Uri uru = Uri.parse("content://com.provider.mobitrade/promoakcii");
        Cursor curu = getContentResolver().query(uru, null, "sid = ?", new String[] {objcode}, null);
        if (curu.moveToFirst()) {
            int fi=curu.getColumnIndex("name");
            promoname = curu.getString(fi);
        }
        curu.close();
        return promoname;
    }

    /**
     * Returns the store column of the territory row with this sid, or "" when the territory is
     * unknown.
     */
    private String getSkladCodeByTerritory(String objcode) {
		String skladCode="";
		
		Uri uru = Uri.parse("content://com.provider.mobitrade/territory");
		Cursor curu = getContentResolver().query(uru, null, "sid = ?", new String[] {objcode}, null);
		if (curu.moveToFirst()) {
			int fi=curu.getColumnIndex("store");
			skladCode = curu.getString(fi);
		}
		curu.close();
		return skladCode;
	}
	
	public void goToGoods_click(View v){	
		SwipeLeft();	
	}
	
	public void goToParameters_click(View v){	
		SwipeRight();	
	}
	
	/**
	 * showPrevious with the Backward animations, moving from the head page to the goods list.
	 */
	private void SwipeLeft(){				//Заказ, параметры -> списко товаров
		flipper.setInAnimation(animFlipInBackward);
		flipper.setOutAnimation(animFlipOutBackward);
		flipper.showPrevious();	
	}
	
	/**
	 * showNext with the Forward animations, moving from the goods list to the head page.
	 */
	private void SwipeRight(){				//Список товаров -> заказ, параметры
		flipper.setInAnimation(animFlipInForward);
		flipper.setOutAnimation(animFlipOutForward);
		flipper.showNext();	
	}
	
	/**
	 * Every touch the activity itself receives goes to the fling detector.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
    }

	
	//////////////////////////////////////////////////////////////////////////////	
	// OnClickListeners
	//////////////////////////////////////////////////////////////////////////////	
	
	public void butZagruzitSoderzhaniye_Click(View v){
		// saveVizit writes targstatus 999 on a worker thread while the two RunExchange calls run
		// right away, so the exchange is started without waiting for that write.
		new saveVizit().execute("10");
		new RunExchange().addQuenie(cont);
        new RunExchange().onReceive2(cont);
	}

	/**
	 * Redraws the head page from sodZakaza, sets rOnly from the status and disables controls when
	 * it is set. Most handlers call it after changing a field.
	 */
	private void updateForms(){
		
		TextView tvLabel = (TextView) findViewById(R.id.tvLabel002);
		if (sodZakaza.promocode==null){
			tvLabel.setText("Тип цены");
		}else{
			// A 36-character promo code, the length of a UUID string, switches the label to the
			// promo caption; shorter codes keep the price caption.
			if (sodZakaza.promocode.length()==36) {
				tvLabel.setText("Промоакция");
			}else{
				tvLabel.setText("Тип цены");
			}
		}
		
		
		// Status 1 to 5, 8 to 13 and 15 make the order read-only, as does status 0 with targstatus
		// 1. Other values leave rOnly as it was.
		switch (sodZakaza.status) {
			case 0:
				if (sodZakaza.targstatus==1){
					rOnly=true;
				}
				break;
			case 1:
				rOnly=true;
				break;
			case 2:
				rOnly=true;
				break;
			case 3:
				rOnly=true;
				break;
			case 4:
				rOnly=true;
				break;
			case 5:
				rOnly=true;
				break;
			case 8:
				rOnly=true;
				break;
			case 9:
				rOnly=true;
				break;
			case 10:
				rOnly=true;
				break;
			case 11:
				rOnly=true;
				break;
			case 12:
				rOnly=true;
				break;							
			case 13:
				rOnly=true;
				break;
			case 15:
				rOnly=true;
				break;					
		}
		
		Button btn = (Button) findViewById(R.id.butZakazKlient);
		btn.setText(sodZakaza.retailname);
		
		btn = (Button) findViewById(R.id.butZakazDataDostavki);
		btn.setText(getString(R.string.dostavka) + new DateBuilder().getReadable(sodZakaza.datazakaza));
		
		btn = (Button) findViewById(R.id.butZakazOplata);
		// The payment button shows the cons state but is clickable only when dostupnostConsignacii
		// holds.
		if (sodZakaza.cons==1){
			btn.setText(R.string.konsignaciya);			
		}else{
			btn.setText(R.string.nalichkyyraschet);						
		}
		btn.setEnabled(sodZakaza.dostupnostConsignacii);
		
		EditText et = (EditText) findViewById(R.id.etComment);
		et.setText(sodZakaza.comment);
		
		btn = (Button) findViewById(R.id.butZakazDiscount);
		if (sodZakaza.allowdiscount==1){
			btn.setText(R.string.zakaz_autoskidkiyes);
		}else{
			btn.setText(R.string.zakaz_autoskidkino);
		}

		btn = (Button) findViewById(R.id.butZakazKarta);
        // The map button is disabled for a null, empty or exactly "0.0,0.0" geogps; a value like
        // "0.0,0.0,1" passes here and is rejected later in myClickListenerSDN.
        if (sodZakaza.geogps==null) {
            btn.setText(R.string.zakaz_netkoordinat);
            btn.setEnabled(false);
        } else {
            if (sodZakaza.geogps.isEmpty() || sodZakaza.geogps.equals("0.0,0.0")) {
                btn.setText(R.string.zakaz_netkoordinat);
                btn.setEnabled(false);
            } else {
                btn.setText(R.string.viewonmap);
                btn.setEnabled(true);
            }
        }
		
		TextView tvl = (TextView) findViewById(R.id.tvZakazID);
		if (sodZakaza.promozakaz==0){
			String zid=Integer.toString(sodZakaza.idzakaza);
			String p1="00000000";
			// Pads the id with leading zeros to eight characters, e.g. id 42 gives "00000042". An
			// id longer than eight digits is shown whole.
			tvl.setText(p1.substring(0, Math.max(0, 8-zid.length()))+zid);
		}else{
			String zid=Integer.toString(sodZakaza.idzakaza);
			String p1="0000";
			String p3=Integer.toString(sodZakaza.promozakaz);
			String p4=p1.substring(0, Math.max(0, 4-p3.length()))+p3;
			String p2="0000";
			
			// Shows "promo/order" with each part padded to four digits, e.g. promo 7 and id 42
			// give "0007/0042". Either number past four digits is shown whole.
			tvl.setText(p4+"/"+p2.substring(0, Math.max(0, 4-zid.length()))+zid);
		}
		
		btn = (Button) findViewById(R.id.butZakazPrice);
		// Promo orders show promoname on the price button, and their datazakaza button is disabled
		// because the date comes from the base order.
		if (sodZakaza.promozakaz==0){
			btn.setText(sodZakaza.pricename);
		}else{
			btn.setText(sodZakaza.promoname);
			btn = (Button) findViewById(R.id.butZakazDataDostavki);
			btn.setEnabled(false);
		}
		
		Button btn0 = (Button) findViewById(R.id.butZakazChernovik);
		Button btn1 = (Button) findViewById(R.id.butZakzNaOtpravku);

        Button btn2 = (Button) findViewById(R.id.butZakazChernovik21);
        Button btn3 = (Button) findViewById(R.id.butZakzNaOtpravku22);

        // Read-only mode disables every editable header control, hides both send buttons and
        // relabels both draft buttons with the close caption.
        if (rOnly==true) {
			et.setEnabled(false);
			btn = (Button) findViewById(R.id.butZakazKlient);
			btn.setEnabled(false);
			btn = (Button) findViewById(R.id.butZakazDataDostavki);
			btn.setEnabled(false);
			btn = (Button) findViewById(R.id.butZakazOplata);
			btn.setEnabled(false);
			btn = (Button) findViewById(R.id.butZakazPrice);
			btn.setEnabled(false);

            btn = (Button) findViewById(R.id.butZakazDiscount);
            btn.setEnabled(false);

            btn1.setEnabled(false);
			btn1.setVisibility(View.INVISIBLE);
			btn0.setText(R.string.zakryt);

            btn3.setEnabled(false);
            btn3.setVisibility(View.INVISIBLE);
            btn2.setText(R.string.zakryt);

		}
			
		// Row views take rOnly from their TekZakazData, so the list is redrawn too.
		catAdapter.notifyDataSetChanged();
		
		
	}
	
	/**
	 * Normal orders open ClientsActivity with request code 2 and the current datazakaza. Promo
	 * orders pick from dialog 2 instead.
	 */
	public void butZakazKlient_Click(View v){
		if (sodZakaza.promozakaz==0){
			notSave=true;
	        Intent intent = new Intent(this, ClientsActivity.class);
	        intent.putExtra("datazakaza", sodZakaza.datazakaza);
	        startActivityForResult(intent,2);
		}else{
			// removeDialog discards the cached managed dialog, so showDialog calls onCreateDialog
			// again with current data.
			removeDialog(2);
			showDialog(2);
		}
	}
	
	/**
	 * Toggles cons between 0 and 1. Action 3 writes cons, dateout and comment only; modify and
	 * targstatus change in memory alone.
	 */
	public void butZakazOplata_Click(View v){
		if (sodZakaza.cons==1){	
			sodZakaza.cons=0;
		}else{
			sodZakaza.cons=1;
		}
		new saveVizit().execute("3");
		sodZakaza.modify=1;
		sodZakaza.targstatus=0;
        updateForms();
	}
	
	public void butZakazKarta_Click(View v){
		removeDialog(4);
		showDialog(4);
	}
	
	/**
	 * Toggles schetfactura between 0 and 1 and saves it with action 4.
	 */
	public void butZakazSchetFaktura_Click(View v){
		if (sodZakaza.schetfactura==1){	
			sodZakaza.schetfactura=0;
		}else{
			sodZakaza.schetfactura=1;
		}
		sodZakaza.modify=1;
		sodZakaza.targstatus=0;
		new saveVizit().execute("4");
		updateForms();
	}

	/**
	 * Dialog 0 lists the client's price lists; promo orders get dialog 1 with the territory's
	 * promos instead.
	 */
	public void butZakazPrice_Click(View v){
		if (sodZakaza.promozakaz==0){
			removeDialog(0);
			showDialog(0);
		}else{
			removeDialog(1);
			showDialog(1);
		}
	}
	
	/**
	 * Saves as a draft unless read-only. Action 8 with targstatus 0 also deletes this order's
	 * reserv rows. The activity closes in both cases.
	 */
	public void butZakazChernovik_Click(View v){
		if (rOnly==false){	
			sodZakaza.status=0;
			sodZakaza.targstatus=0;
			EditText et = (EditText) findViewById(R.id.etComment);
			sodZakaza.comment=et.getText().toString().trim();
			new saveVizit().execute("8");
		}
		finish();
	}
	
	/**
	 * An order without lines is refused with a toast. Otherwise targstatus 1 makes action 8 write
	 * reserv rows and queue SendOrder before the activity closes.
	 */
	public void butZakazNaOtpravku_Click(View v){
		if (tekZakaz.size()==0) {
		    Toast.makeText(cont, R.string.pustoyzakaznemozhetbytotpravlen, Toast.LENGTH_LONG).show();
		} else {
		    sodZakaza.targstatus = 1;
            EditText et = (EditText) findViewById(R.id.etComment);
            sodZakaza.comment = et.getText().toString().trim();
		    new saveVizit().execute("8");
		    finish();
        }
	}
	
	public void butZakazDataDostavki_Click(View v){
		removeDialog(3);
		showDialog(3);
	}
	
	//////////////////////////////////////////////////////////////////////////////	
	// OnActivityResults
	//////////////////////////////////////////////////////////////////////////////	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finished without a result Intent is ignored, so its fields stay unchanged.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		// Result of InputActivity started by onClick. The row at position is replaced with a plain
		// type 0 row holding the new quantity, and the line is merged into tekZakaz.
		case 1:
			int positionOfArrayList = data.getIntExtra("position",0);
			double kol = data.getDoubleExtra("kolichestvo", 0);
			String goodName = data.getStringExtra("goodname");
			String goodCode = data.getStringExtra("goodcode");
			double cena = data.getDoubleExtra("cena", 0);
			double ost = data.getDoubleExtra("ostatok", 0);
			double rezerv = data.getDoubleExtra("reserv", 0);
			double summa = data.getDoubleExtra("summa", 0);
			
			aList.set(positionOfArrayList, new TekZakazData(goodName, goodCode, 0, cena, ost, rezerv, kol, summa,0,0,rOnly,false,"","",0));
			
			sodZakaza.modify = 1;
			sodZakaza.targstatus = 0; 
			// The good's parent group is stored with the line, so getIe can keep that group open
			// and list the line under it.
			Uri cur=Uri.parse("content://com.provider.mobitrade/nomenclature");
			Cursor cursor = getContentResolver().query(cur, null, "sid = ?", new String[] {goodCode},null);
			String parentcode="";
			if (cursor.moveToFirst()) {
				int objuser = cursor.getColumnIndex("parent");
				parentcode=cursor.getString(objuser);
			}
		   	cursor.close();
		   	
			// A matching line with kol 0 is marked for removal; otherwise it is replaced with sum
			// cena*kol (12.5 and 4 give 50.0) and discount 0. Removal waits until after the loop
			// so indices do not shift while iterating, and addGood stays true only when no line
			// matched.
			boolean addGood=true;
			int delGood=-1;
			for (int i = 0; i < tekZakaz.size(); i++) {
				if (tekZakaz.get(i).goodscode.equals(goodCode)) {
					if (kol==0){
						delGood=i;
					} else {
						tekZakaz.set(i, new TekZakazTemp(goodName, goodCode, parentcode, cena, kol, cena*kol, 0));
					}
					addGood = false;
				}
			}
			if (addGood){
				tekZakaz.add(new TekZakazTemp(goodName, goodCode, parentcode, cena, kol, cena*kol,0));
			}
			if (delGood>=0){
				tekZakaz.remove(delGood);
			}
			findGood="";
			catAdapter.notifyDataSetChanged();
			// Totals are recomputed before saving, so the first write in action 7 already stores
			// the new summazakaza.
			updateSumZakaza();
			new saveVizit().execute("7", goodCode, Double.toString(kol), Double.toString(cena));
			break;
		// Result of ClientsActivity. The price list becomes the client's default for normal
		// orders, or the fixed promo code for promo orders. cons turns on exactly when
		// dostupnostConsignacii holds.
		case 2:
			sodZakaza.retailcode = data.getStringExtra("sid");
			sodZakaza.retailname = data.getStringExtra("retailname");
			
			String[] defPrice = new Pricing().getDefPrice(cont, sodZakaza.retailcode, terCode);
			if (sodZakaza.promozakaz==0){
				if (defPrice!=null){
					sodZakaza.pricecode = defPrice[0];
					sodZakaza.pricename = defPrice[1];
				}
			}else{
				sodZakaza.pricecode = "000000100";
				sodZakaza.pricename = getString(R.string.akciya);
			}

			if (sodZakaza.promozakaz==0){
				// Promo orders keep the dostupnostConsignacii taken from the base order; only
				// normal orders recompute it for the new client.
				sodZakaza.dostupnostConsignacii = dostupnostConsignacii(sodZakaza.retailcode, sodZakaza.tercode, sodZakaza.datazakaza);
			}
			
			if (sodZakaza.dostupnostConsignacii){
				sodZakaza.cons=1;
			}else{
				sodZakaza.cons=0;
			}
			
			// The price list choices are reloaded for the new client before action 1 saves retail,
			// cons and price.
			prices = new Pricing().getActualPrices(cont, sodZakaza.retailcode, terCode);

			sodZakaza.modify = 1;
			sodZakaza.targstatus = 0; 
			new saveVizit().execute("1", sodZakaza.retailcode);
			getIe("");
			
			updateForms();
			break;
		}
	}
	
	/**
	 * Picks the newest spcons row, by dateset, whose datestart..datestop range contains zakazdate
	 * for this retail and territory. The result is true only if that row has day > 0 and docum >
	 * 0. For example, if the newest covering row has day 0, the result is false even when an older
	 * covering row has positive values.
	 */
	private boolean dostupnostConsignacii(String retailCode,String territory, long zakazdate) {
		boolean dostupnost=false;
		Uri uru = Uri.parse("content://com.provider.mobitrade/rawquery");
		String query="SELECT * FROM (SELECT * FROM (SELECT retail, day, docum FROM spcons WHERE retail = ? AND territory = ? AND datestart <= "+
				zakazdate+" AND datestop >= "+
				zakazdate+" ORDER BY dateset DESC) LIMIT 1) WHERE day > 0 AND docum > 0";
		
		Cursor curu = getContentResolver().query(uru, null, query, new String[] {retailCode, territory}, null);
        if (curu.getCount()>0) {
        	dostupnost = true;
        }
        curu.close();
        return dostupnost;
	}

	//////////////////////////////////////////////////////////////////////////////	
	// Dialogs
	//////////////////////////////////////////////////////////////////////////////	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 price lists, 1 promos, 2 promo buyer, 3 delivery dates, 4 map choice. Each
		// list is built from current state because callers remove the cached dialog first.
		AlertDialog.Builder builder = new AlertDialog.Builder(cont,R.style.ThemeDialogCustom);
		ArrayList<String> pricesDialog;
		switch (id) {
			case 0:
				pricesDialog = new ArrayList<String>();
				// With prices still null the dialog opens with no entries.
				if (prices!=null) {
					for (int i = 0; i < prices.size(); i++) {
						pricesDialog.add(prices.get(i)[1]);
					}
				}
				  
				builder.setTitle(R.string.vyborpraysa);
				builder.setAdapter(new ArrayAdapter<String>(this,
            	        android.R.layout.select_dialog_item, pricesDialog), myClickListener);
				break;
			case 1:
				Uri uri = Uri.parse("content://com.provider.mobitrade/promoakcii");
				// Lists promos of the territory whose date range covers the order's datazakaza,
				// and refills the two parallel lists myClickListenerS reads by index.
				Cursor cursor = getContentResolver().query(uri, null, "territory = ? and datestart <= "+(sodZakaza.datazakaza)+" and datestop >= "+(sodZakaza.datazakaza), new String[] {terCode}, null);
                int objuser = cursor.getColumnIndex("name");
                int objuse = cursor.getColumnIndex("sid");
                nameOfAK.clear();
                codeOfAK.clear();
                if (cursor.moveToFirst()) {
                	while (true) {
                        nameOfAK.add(cursor.getString(objuser));
                        codeOfAK.add(cursor.getString(objuse));
                        if (cursor.moveToNext()==false)
                        	break;
            		}
                }
				cursor.close();
				  
				builder.setTitle(getString(R.string.vyborakcii));
				builder.setAdapter(new ArrayAdapter<String>(this,
            	        android.R.layout.select_dialog_item, nameOfAK), myClickListenerS);
				break;
			case 2:
				// Item 0 is the base order's client and item 1 the chainoyelicodlyaakciy label;
				// myClickListenerSk handles them by that index.
				ZakazData hzor = getZakazHead(sodZakaza.promozakaz);
				String ds1=hzor.retailname; 	
				String ds2=getString(R.string.chastnoyelicodlyaakciy);
				final String[] items2 = new String[] { ds1, ds2 };
				  
				builder.setTitle(R.string.vyborpokupatelyadlyaakcyy);
				builder.setAdapter(new ArrayAdapter<String>(this,
            	        android.R.layout.select_dialog_item, items2), myClickListenerSk);
				break;
			case 3:
					pricesDialog = new ArrayList<String>();
					// myClickListenerDd calls getDateList again and indexes it with the picked
					// position, so both calls must return the same list in the same order.
					ArrayList<Long> dateList = new DateBuilder().getDateList(cont);
					
					for (int i = 0; i < dateList.size(); i++) {
						pricesDialog.add(new DateBuilder().getReadable(dateList.get(i)));
					}
					builder.setTitle(getString(R.string.datadostavki2));
					builder.setAdapter(new ArrayAdapter<String>(this,
	      	        android.R.layout.select_dialog_item, pricesDialog), myClickListenerDd);
					break;
			case 4:
				String ds3 = "Яндекс карты";
				String ds4 = "Google Maps";

				final String[] items4 = new String[] { ds3, ds4 };
                builder.setTitle("Выбор приложения");
				builder.setItems(items4, myClickListenerSDN);
				break;
		}
		return builder.create();
	}

	/**
	 * geogps is read as "lat,lon,..." and rejected when null, empty or containing a zero pair.
	 * Otherwise item 0 opens the first map URL and item 1 the second; both also require length 7
	 * or more, at least two parts and neither part equal to "0.0".
	 */
	OnClickListener myClickListenerSDN = new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
            String cords = sodZakaza.geogps;
            if (cords==null){
                Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
            } else {
                if (cords.isEmpty()) {
                    Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
                } else {
                    if (cords.contains("0.0,0.0,0")) {
                        Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
                    } else {
                        if (cords.contains("0.0,0.0,1")) {
                            Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
                        } else {
                            switch (which) {
                                case 0:
                                    if (cords.length()>=7) {
                                        String[] cord = cords.split(",");
                                        if (cord.length>=2) {
                                            if (!cord[1].trim().equals("0.0") && !cord[0].trim().equals("0.0")) {
                                                // This URL takes longitude first, so "43.25,76.95,1"
                                                // gives ll and pt of 76.95,43.25 at zoom 18.
                                                String uuu="https://yandex.ru/maps/?ll="+cord[1].trim()+","+cord[0].trim()+"&pt="+cord[1].trim()+","+cord[0].trim()+"&z=18&l=map";
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uuu));
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    if (cords.length()>=7) {
                                        String[] cord = cords.split(",");
                                        if (cord.length>=2) {
                                            if (!cord[1].trim().equals("0.0") && !cord[0].trim().equals("0.0")) {
                                                // This URL takes latitude first, in the stored
                                                // order.
                                                String uuu="http://www.google.kz/maps/place/"+cord[0].trim()+","+cord[1].trim();
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uuu));
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
	    }
	};

	/**
	 * A new date clears the promo code and name, saves both with action 5, marks the header
	 * modified with status 0 and redraws. It then writes the same datazakaza to every document
	 * whose osnzakaz equals this order's nomerzakaza, which is how the promo branch of onCreate
	 * links promo orders to their base.
	 */
	OnClickListener myClickListenerDd = new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        ArrayList<Long> dateList = new DateBuilder().getDateList(cont); 
    	    long datap=dateList.get(which);
	        if (datap != sodZakaza.datazakaza) {
	        	sodZakaza.datazakaza = datap;
	        	
	        	sodZakaza.promocode = null;
	        	sodZakaza.promoname = null;
	        	new saveVizit().execute("5");
				sodZakaza.modify = 1;
				sodZakaza.status = 0; 
	        	updateForms();
	        	
	        	Uri cur=Uri.parse("content://com.provider.mobitrade/documents");
	        	ContentResolver cr = getContentResolver();
	        	Cursor cursor = cr.query(cur, null, "vizits.osnzakaz = ?", new String[] {sodZakaza.nomerzakaza}, null);
	        	if (cursor.moveToFirst()) {
	        		int objuser = cursor.getColumnIndex("_id");
	        		while (true){
	        			Uri uy = Uri.parse("content://com.provider.mobitrade/documents/"+cursor.getString(objuser));
		        		ContentValues newValues = new ContentValues();
		        		newValues.put("datazakaza", sodZakaza.datazakaza);
	    	        	cr.update(uy, newValues, null, null);
	    				if (cursor.moveToNext()==false)
	    					break;
	    			}
	        	}
		    	cursor.close();
	        }
	    }	  
	};

	/**
	 * Item 0 copies retail, cons and schetfactura from the base order. Item 1 sets the fixed
	 * retail code with the chainoyelicodlyaakciy label and clears cons and schetfactura. Both save
	 * with action 9.
	 */
	OnClickListener myClickListenerSk = new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case 0:
	        	ZakazData hzor = getZakazHead(sodZakaza.promozakaz);
	        	sodZakaza.retailcode = hzor.retailcode;
	        	sodZakaza.retailname = hzor.retailname;
	        	sodZakaza.dostupnostConsignacii = hzor.dostupnostConsignacii;
	            sodZakaza.cons=hzor.cons;
	            sodZakaza.schetfactura = hzor.schetfactura;

	            new saveVizit().execute("9");
	            
	        	break;
	        case 1:
				sodZakaza.retailcode = "ffffffff-ffff-ffff-ffff-ffffffffffff";
	        	sodZakaza.retailname = getString(R.string.chastnoyelicodlyaakciy);
	        	sodZakaza.dostupnostConsignacii = false;
	            sodZakaza.cons=0;
	            sodZakaza.schetfactura = 0;
	        	
	            new saveVizit().execute("9");	            
	    		
	        	break;
	        }
			sodZakaza.modify = 1;
			sodZakaza.status = 0; 
	        updateForms();
	    }	  
	};

	/**
	 * Takes code and name from prices at the picked index. Line prices in tekZakaz are not
	 * repriced, so updateSumZakaza gives the same totals as before.
	 */
	OnClickListener myClickListener = new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        sodZakaza.pricecode = prices.get(which)[0];
	        sodZakaza.pricename = prices.get(which)[1];
			sodZakaza.modify = 1;
			sodZakaza.status = 0; 
	        updateSumZakaza();
	        new saveVizit().execute("2", "");            
	        updateForms();
	    }
	};

	/**
	 * Stores the promo at the same index in both lists and rebuilds the list; getPrices restricts
	 * goods rows to the promo's goods the next time a group is opened.
	 */
	OnClickListener myClickListenerS = new OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        sodZakaza.promocode = codeOfAK.get(which);
	        sodZakaza.promoname = nameOfAK.get(which);
			sodZakaza.modify = 1;
			sodZakaza.status = 0; 
	        
	        getIe("");
	        new saveVizit().execute("6");            
	        updateForms();
	    }
	};
	
	/**
	 * Sums goodssumma, goodszakaz and goodsdiscount over tekZakaz into the header and the three
	 * totals fields. For example, lines of 50.0 and 30.0 show "80.0". The discount total is
	 * displayed only and not stored.
	 */
	public void updateSumZakaza() {
		sodZakaza.summazakaza = 0;
		sodZakaza.kolzakaza = 0;
		   double disc=0;
		for (int i = 0; i < tekZakaz.size(); i++) {
			sodZakaza.summazakaza = sodZakaza.summazakaza + tekZakaz.get(i).goodssumma;
			sodZakaza.kolzakaza = sodZakaza.kolzakaza + tekZakaz.get(i).goodszakaz;
			disc=disc+tekZakaz.get(i).goodsdiscount;
		}
		TextView tvT = (TextView) findViewById(R.id.textgSummaT);
		TextView tvC = (TextView) findViewById(R.id.textgZakazT);
        TextView tvD = (TextView) findViewById(R.id.textgDiscT);
		
		tvT.setText(Double.toString(sodZakaza.summazakaza));
		tvC.setText(Double.toString(sodZakaza.kolzakaza));
        tvD.setText(Double.toString(disc));
		
	}

    /**
     * Rebuilds aList from every nomgroup row in provider order. A group is shown when
     * gruppaotkryta is 1 or its sid is in openGroup. The group equal to code is marked and
     * followed by its goods from getPrices; other shown groups are followed by their ordered lines
     * as type 4 rows.
     */
    public void getIe(String code) {
    	aList.clear();
		// Opening code's parent chain first makes the clicked group reachable; "" returns at once
		// and adds nothing.
		addOpenGroup(code);
		// Both indexes restart, so sPosition tracks aList positions from 0 and a stale
		// selectedPosition is dropped.
		selectedPosition=-1;
		sPosition=-1;
		Uri uri = Uri.parse("content://com.provider.mobitrade/nomgroup");
    	Cursor cursor = getContentResolver().query(uri, null,null,null,null);
        if (cursor.moveToFirst()) {
        	int objuser = cursor.getColumnIndex("name");
        	int objimg = cursor.getColumnIndex("sid");
        	int goapl = cursor.getColumnIndex("gruppaotkryta");
        	int goplevel = cursor.getColumnIndex("uroven");
        	int vi=0;
        	while (true){
        		if (cursor.getInt(goapl)==1 || openGroup.contains(cursor.getString(objimg))) {
        			if (cursor.getString(objimg).equals(code)){
	        			vi=1;
	        		} else {
	        			vi=0;
        			}

        			sPosition++;
	            	aList.add(new TekZakazData(cursor.getString(objuser), cursor.getString(objimg), 1, 0, 0, 0, 0, 0,cursor.getInt(goplevel),vi,rOnly,false,"","",0));
	            	
	            	if (cursor.getString(objimg).equals(code)){
		            	getPrices(code, sodZakaza.pricecode, sodZakaza.skladcode);
	            	} else {
	            		// не раскрытый ветки подсветим
	            		for (int i = 0; i < tekZakaz.size(); i++) {
	            			if (cursor.getString(objimg).equals(tekZakaz.get(i).goodsparentcode)){
	            				double kolOst = Double.parseDouble("0");
	    				        Uri cura=Uri.parse("content://com.provider.mobitrade/rawquery");
          	                    // Reads the ostatok of the line's good in the order's store; with
          	                    // no row, kolOst stays 0.
          	                    Cursor cursora = getContentResolver().query(cura, null, "Select * From ostatki WHERE good = ? AND store = ?", new String[] {tekZakaz.get(i).goodscode, sodZakaza.skladcode}, null);
          	                    if (cursora.moveToFirst()){
          	                    	int objq = cursora.getColumnIndex("ostatok");
          	                    	kolOst=cursora.getDouble(objq);
          	                    }
                                cursora.close();
                                // An ordered line is listed when it has ostatok or a positive
                                // ordered quantity.
                                if ((kolOst>0) | (tekZakaz.get(i).goodszakaz>0) | (tekZakaz.get(i).goodszakaz>0)){
                                	sPosition++;
                                	aList.add(new TekZakazData(tekZakaz.get(i).goodsname,tekZakaz.get(i).goodscode, 4, 0, kolOst, 0, tekZakaz.get(i).goodszakaz, tekZakaz.get(i).goodssumma,0,0,rOnly,false,"","",tekZakaz.get(i).goodsdiscount));                            	
                                }
	            			}
	            		}
	            	}
        		}
        		if (cursor.moveToNext()==false)
        			break;
        	}
        }
    	cursor.close();
    	// Totals are refreshed on every rebuild, including the one in onCreate's copy branch.
    	updateSumZakaza();
    }
    
    /**
     * Lists goods, not groups, of store strCode whose artikul contains code, with the price from
     * list pCode. A row appears when ostatok, reserved or ordered quantity is positive.
     */
    public void getPricesForFind(String code, String pCode, String strCode) {
    	tecCode=code;
    	aList.clear();
    	String SQL = "SELECT DISTINCT NOM.name as goodname, NOM.sid as goodcode, NOM.artikul as goodartikul, " +
				"NOM.barcode as goodbarcode, NOM.isgroup as goodgroup, PRL.value as price, OST.ostatok as ostatok, RES.zakazano as zakazano " +
				"FROM nomenclature as NOM " +
				"inner join ostatki as OST on NOM.sid = OST.good " +
				"left outer join (" +
				  "SELECT value, good FROM price WHERE price = ?" +
				") as PRL on NOM.sid = PRL.good " +
				"left outer join (" +
				  "SELECT good, SUM(reserv) as zakazano FROM reserv WHERE zakazcode <> "+sodZakaza.idzakaza+" AND store = ? GROUP BY good" +
				") as RES on NOM.sid = RES.good " +
				"WHERE (store = ? and NOM.artikul LIKE ? and NOM.isgroup = 0) ORDER BY NOM.isgroup DESC, NOM.name"; 

		ContentResolver cr = getContentResolver();
		Uri zp= MainActivity.URIrawquery;
		// Arguments bind in order: price list, reserv store, ostatki store, then the artikul
		// pattern.
		Cursor cursor = cr.query(zp, null, SQL, new String[] {pCode, strCode, strCode, '%' + code + '%'}, null);

		int objname = cursor.getColumnIndex("goodname");
        int objgrartikul = cursor.getColumnIndex("goodartikul");
        int objgrbarcode = cursor.getColumnIndex("goodbarcode");
        int objgroup = cursor.getColumnIndex("goodgroup");
        int objcode = cursor.getColumnIndex("goodcode");
        int objost = cursor.getColumnIndex("ostatok");
        int objZak = cursor.getColumnIndex("zakazano");
        int objPrice = cursor.getColumnIndex("price");
        if (cursor.moveToFirst()) {
            while (true) {
                double Zakaz=0.0;
                String GCode=cursor.getString(objcode);
                for (int i=0; i < tekZakaz.size(); i++) {
                    if (GCode.equals(tekZakaz.get(i).goodscode)) {
                        Zakaz=tekZakaz.get(i).goodszakaz;
                    }
                }
                String grn=cursor.getString(objname);
                String grartikul=cursor.getString(objgrartikul);
                String grbarcode=cursor.getString(objgrbarcode);
                double grp=cursor.getDouble(objPrice);
                int grg=cursor.getInt(objgroup);

                String osnzakaz = sodZakaza.osnzakaz;
                String pricezakaz = sodZakaza.pricecode;
                if (grg == 0) {
                    // Goods rows get price 1 when osnzakaz is set and differs from the zero code
                    // while the price code equals that zero code.
                    if (osnzakaz!=null && !osnzakaz.equals("00000000-0000-0000-0000-000000000000") && pricezakaz.equals("00000000-0000-0000-0000-000000000000")) {
                        grp=1;
                    }
                }

                if ((cursor.getDouble(objost)>0) || (cursor.getDouble(objZak)>0) || (Zakaz>0)) {
                    aList.add(new TekZakazData(grn, cursor.getString(objcode), grg, grp, cursor.getDouble(objost), cursor.getDouble(objZak) + Zakaz, Zakaz, grp * Zakaz, 0, 0, rOnly, false, grartikul, grbarcode, 0));
                }
                if (cursor.moveToNext() == false) {
                    break;
                }
            }
        }
        cursor.close();
    }
    
    /**
     * Appends the goods of group code to aList from the worktable path for this order. Quantities
     * come from tekZakaz, and a promo, when set, limits which goods are shown.
     */
    public void getPrices(String code, String pCode, String strCode) {
    	tecCode=code;
    	String promocodeNew=sodZakaza.promocode;
    	ArrayList<String> akciiCodes = new ArrayList<String>();
    	// A null or empty promo code leaves akciiCodes empty, and an empty list means no promo
    	// filter.
    	if (promocodeNew!=null){
	    	if (promocodeNew.length()!=0) {
				Uri uri = MainActivity.URIrawquery;
				Cursor cursor = getContentResolver().query(uri, null, "Select gcode From akciigoods Where idakcii = ?", new String[] {promocodeNew}, null);
	            int objuser = cursor.getColumnIndex("gcode");
	            if (cursor.moveToFirst()) {
	            	while (true) {
	            		akciiCodes.add(cursor.getString(objuser));
	                    if (cursor.moveToNext()==false)
	                    	break;
	        		}
	            }
				cursor.close();
	    	}
    	}
    	
		Uri zp=Uri.parse("content://com.provider.mobitrade/worktable/"+sodZakaza.idzakaza);
		// Selection is null; the four arguments are passed in the order price list, store, store,
		// group code.
		Cursor cursor = getContentResolver().query(zp, null, null, new String[] {pCode, strCode, strCode, code}, null);

		int objname = cursor.getColumnIndex("goodname");
        int objgrartikul = cursor.getColumnIndex("goodartikul");
        int objgrbarcode = cursor.getColumnIndex("goodbarcode");
        int objgroup = cursor.getColumnIndex("goodgroup");
        int objcode = cursor.getColumnIndex("goodcode");
        int objost = cursor.getColumnIndex("ostatok");
        int objZak = cursor.getColumnIndex("zakazano");

        int objPrice = cursor.getColumnIndex("price");

        if (cursor.moveToFirst()) {
        	while (true) {
        		double Zakaz=0.0;
        		String GCode=cursor.getString(objcode);
            	for (int i=0; i < tekZakaz.size(); i++){
            		if (GCode.equals(tekZakaz.get(i).goodscode)){
            			Zakaz=tekZakaz.get(i).goodszakaz;
            		}
            	}
            	
            	String grn=cursor.getString(objname);
            	String grartikul=cursor.getString(objgrartikul);
            	String grbarcode=cursor.getString(objgrbarcode);
            	double grp=cursor.getDouble(objPrice);
            	int grg=cursor.getInt(objgroup);
                String osnzakaz = sodZakaza.osnzakaz;
                String pricezakaz = sodZakaza.pricecode;
                if (grg == 0) {
                    if (osnzakaz!=null && !osnzakaz.equals("00000000-0000-0000-0000-000000000000") && pricezakaz.equals("00000000-0000-0000-0000-000000000000")) {
                        grp=1;
                    }
                }
            	// A row is kept when it has ostatok and no promo applies, when it belongs to the
            	// promo, or when reserved or ordered is positive. For example, with a promo set, a
            	// good outside it with ostatok 5 and no order is hidden.
            	if (((cursor.getDouble(objost)>0) && (akciiCodes.size()==0)) || ((akciiCodes.contains(cursor.getString(objcode))) && (akciiCodes.size()!=0)) || (cursor.getDouble(objZak)>0) || (Zakaz>0)){
            	boolean vi=false;
            	
    			sPosition++;
            	// Only a searched row with positive ostatok is highlighted; since sPosition was
            	// just incremented for this row, selectedPosition is its aList index.
            	if (cursor.getString(objcode).equals(selectedItem) && (cursor.getDouble(objost)>0)) {
            	  vi=true;
				  selectedPosition=sPosition;
            	}
		        aList.add(new TekZakazData(grn,cursor.getString(objcode), grg, grp, cursor.getDouble(objost), cursor.getDouble(objZak)+Zakaz, Zakaz, grp*Zakaz, 0,0,rOnly,vi,grartikul,grbarcode,0));
		        }
        		if (cursor.moveToNext()==false)
       				break;
        	}
        }
    	cursor.close();
    }

    /**
     * Loads this order's lines into tekZakaz, opening each line's parent chain, then rebuilds the
     * list and redraws.
     */
    private void loadOldZakaz() {
    	Uri doc=Uri.parse("content://com.provider.mobitrade/doccontents/"+sodZakaza.idzakaza);
        Cursor cursor = getContentResolver().query(doc, null, null, null, null);
        if (cursor.moveToFirst()) {
            int goodIndex = cursor.getColumnIndex("good");
            int zakazIndex = cursor.getColumnIndex("zakaz");
            int priceIndex = cursor.getColumnIndex("price");
            int parentIndex = cursor.getColumnIndex("parent");
            int goodnameIndex = cursor.getColumnIndex("goodname");
            int artikulIndex = cursor.getColumnIndex("artikul");
            int discountIndex = cursor.getColumnIndex("discount");

            while (true) {
                String artikul = cursor.getString(artikulIndex);
                String goodname = cursor.getString(goodnameIndex).trim();
                // артикул перед наименованием, если так задано в настройках
                if (new MyPreferences().getBoolean(this, "showarticle") && artikul != null && !artikul.equals("")) {
                    goodname = "[" + artikul + "] " + goodname;
                }
                // The line sum is recomputed as price*zakaz instead of read, so 12.5 and 4 give
                // 50.0.
                tekZakaz.add(new TekZakazTemp(goodname, cursor.getString(goodIndex), cursor.getString(parentIndex), cursor.getDouble(priceIndex), cursor.getDouble(zakazIndex), cursor.getDouble(priceIndex) * cursor.getDouble(zakazIndex), cursor.getDouble(discountIndex)));
                addOpenGroup(cursor.getString(parentIndex));
                if (cursor.moveToNext() == false)
                    break;
            }
        }

        cursor.close();

        // getIe also calls updateSumZakaza, so totals are computed twice; updateForms runs here
        // and again at the end of onCreate.
        getIe("");
        updateSumZakaza();
        updateForms();
    }

    /**
     * Walks up nomgroup from objimg through parent links, adding each sid not yet present. It
     * stops when a parent is "" or a sid has no row. For example, C with parent B, B with parent A
     * and A with parent "" adds C, B and A.
     */
    public void addOpenGroup(String objimg) {
    	if (objimg.equals("")){return;}
		while(true) {
	    	Uri uri = Uri.parse("content://com.provider.mobitrade/nomgroup");
	    	Cursor cursor = getContentResolver().query(uri, null,"sid = ?",new String[] {objimg},null);
	        if (cursor.moveToFirst()) {
	        	int objparent = cursor.getColumnIndex("parent");
	        	int objsid = cursor.getColumnIndex("sid");
        		objimg=cursor.getString(objparent);
	        	if (openGroup.contains(cursor.getString(objsid))==false) {
	        		openGroup.add(cursor.getString(objsid));
		        }
	        } else {
	        	// группы нет в справочнике - выше подниматься некуда
	        	objimg="";
	        }
	        cursor.close();
    		if (objimg.equals("")) {
    			break;
    		}
    	}

    }


    /**
     * Refuses rows with price 0, and headers whose retail or price code is still the "00000000"
     * placeholder. Otherwise it hands the row's values to InputActivity, whose result comes back
     * as request 1.
     */
    public void onClick(int position, String goodcode, String goodname, double cena, double ost, double rezerv, double summa,double kol) {

    	if (cena==0) {
    		Toast.makeText( this, R.string.netceny, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (sodZakaza.retailcode.equals("00000000") | sodZakaza.pricecode.equals("00000000")) {
    		Toast.makeText( this, R.string.nevybranklientiliprais, Toast.LENGTH_LONG).show();
    	} else {
	        Intent intent = new Intent(this, InputActivity.class);
	        intent.putExtra("position", position);
	        intent.putExtra("goodcode", goodcode);
	        intent.putExtra("goodname", goodname);
	        intent.putExtra("cena", cena);
	        intent.putExtra("ostatok", ost);
	        intent.putExtra("reserv", rezerv);
	        intent.putExtra("summa", summa);
	        intent.putExtra("kolichestvo", kol);
	        notSave=true;
	        intent.putExtra("retailname", sodZakaza.retailname);
	        startActivityForResult(intent,1);
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	class saveVizit extends AsyncTask<String, Void, Void> {
        @SuppressWarnings("unused")
        protected Void doInBackground(String... urg) {
		// The header is addressed by the id from the intent, while line and reserv rows below use
		// sodZakaza.idzakaza.
		Uri uraZ=Uri.parse("content://com.provider.mobitrade/documents/"+nomZakaza);

		ContentValues newValues=new ContentValues();
		long dateout = new DateBuilder().getNow();

        // Each case works on the header URI uraZ.
        switch (Integer.parseInt(urg[0])) {
        	case 1: // изменение покупателя
        		newValues.clear();
        		newValues.put("retail", sodZakaza.retailcode);
        		newValues.put("cons", sodZakaza.cons);
        		newValues.put("price", sodZakaza.pricecode);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

        		getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 2: // изменение прайс-листа
        		newValues.put("price", sodZakaza.pricecode);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 3: // изменение консигнации
        		newValues.clear();
        		newValues.put("cons", sodZakaza.cons);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 4: // изменение счет-фактуры
        		newValues.clear();
        		newValues.put("schetfactura", sodZakaza.schetfactura);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 5: // изменение даты заказа
        		newValues.clear();
        		newValues.put("promo", sodZakaza.promocode);
        		newValues.put("datazakaza", sodZakaza.datazakaza);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 6: // тип акции
        		newValues.clear();
        		newValues.put("promo", sodZakaza.promocode);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 7: // строка заказа
        		newValues.clear();
        		newValues.put("summazakaza", sodZakaza.summazakaza);
        		newValues.put("dateout", dateout);
        		getContentResolver().update(uraZ, newValues, null, null);
        		
        		double kol = Double.parseDouble(urg[2]);
        		double cena = Double.parseDouble(urg[3]);
        		double disk = Double.parseDouble("0");
        		Uri uraC=Uri.parse("content://com.provider.mobitrade/doccontents");
        		// Quantity 0 deletes the line row, and the break skips the total recalculation
        		// below, leaving the first write above as the stored total. A nonzero quantity
        		// updates an existing row or inserts one.
        		if (kol==disk) {
        			getContentResolver().delete(uraC, "zakazcode = "+sodZakaza.idzakaza+" AND good = ? ", new String[] {urg[1]});
        			break;
        		} else {
            		newValues.clear();
            		newValues.put("zakazcode", sodZakaza.idzakaza);
            		newValues.put("good", urg[1]);
            		newValues.put("territory", terCode);
            		newValues.put("zakaz", kol);
            		newValues.put("price", cena);
            		newValues.put("discount", disk);
            		
            		Cursor cursor = getContentResolver().query(uraC, null, "zakazcode = "+sodZakaza.idzakaza+" AND good = ? ", new String[] {urg[1]},null);
            		if (cursor.moveToFirst()) {
            			getContentResolver().update(uraC, newValues, "zakazcode = "+sodZakaza.idzakaza+" AND good = ? ",new String[] {urg[1]});
            		} else {
            			getContentResolver().insert(uraC, newValues);
            		}
            		cursor.close();
        		}
        		// Totals are recomputed from tekZakaz on this thread. summabezskidki is written
        		// equal to summazakaza and summaskidki as 0.
        		sodZakaza.summazakaza = 0;
        		sodZakaza.kolzakaza = 0;
        		for (int i = 0; i < tekZakaz.size(); i++) {
        			sodZakaza.summazakaza = sodZakaza.summazakaza + tekZakaz.get(i).goodssumma;
        			sodZakaza.kolzakaza = sodZakaza.kolzakaza + tekZakaz.get(i).goodszakaz;
        		}
        		newValues.clear();
        		newValues.put("summazakaza", sodZakaza.summazakaza);
        		newValues.put("summabezskidki", sodZakaza.summazakaza);
        		newValues.put("summaskidki", 0.0);
        		getContentResolver().update(uraZ, newValues, null, null);
        		break;
        	case 8: // сохранение заказа, резерв при отправке
        		newValues.clear();
        		newValues.put("targstatus",sodZakaza.targstatus);
        		newValues.put("dateout", dateout);
        		newValues.put("result", "");
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);

        		// Reserv rows of this order in its store are deleted on every save, so a draft
        		// save drops them and a send rebuilds them.
        		getContentResolver().delete(Uri.parse("content://com.provider.mobitrade/reserv"), "store = ? AND zakazcode = "+sodZakaza.idzakaza, new String[] {sodZakaza.skladcode});
        		
        		// One reserv row per order line, with the ordered quantity, is written only when
        		// sending.
        		if (sodZakaza.targstatus==1) {
                    Uri URI = Uri.parse("content://com.provider.mobitrade/reserv");
        			int kolTekZakazs=tekZakaz.size();
        			for (int i = 0; i < kolTekZakazs; i++) {
        				newValues = new ContentValues();
        				newValues.put("zakazcode", sodZakaza.idzakaza);
        				newValues.put("good", tekZakaz.get(i).goodscode);
        				newValues.put("reserv", tekZakaz.get(i).goodszakaz);
        				newValues.put("store", sodZakaza.skladcode);
        				getContentResolver().insert(URI, newValues);
        			}
        			// Queues a SendOrder job for MainActivity.terCode and triggers the exchange
        			// from this worker thread.
        			new RunExchange().addQuenie(cont,"","SendOrder", MainActivity.terCode,0,0,0,"","");
        			new RunExchange().onReceive2(cont);

        		}
        		break;
        	case 9: // покупатель для акции
        		newValues.clear();
				newValues.put("retail", sodZakaza.retailcode);
        		newValues.put("cons", sodZakaza.cons);
        		newValues.put("schetfactura", sodZakaza.schetfactura);
        		newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);

				break;
			case 10: // Загрузить содержимое
				newValues.clear();
				// This is the value butZakazZagruzitSoderzhaniye_Click needs written before it
				// starts the exchange.
				newValues.put("targstatus", 999);
				newValues.put("dateout", dateout);
                newValues.put("comment", sodZakaza.comment);

                getContentResolver().update(uraZ, newValues, null, null);
				break;

            case 11: // Скидка
                newValues.clear();
                newValues.put("allowdiscount", sodZakaza.allowdiscount);
                newValues.put("comment", sodZakaza.comment);
                getContentResolver().update(uraZ, newValues, null, null);
                break;
            case 12: // Геолокация
                newValues.clear();
                // Only geogps is written; showLocation calls this after each accepted fix.
                newValues.put("geogps", sodZakaza.geogps);
                getContentResolver().update(uraZ, newValues, null, null);
                break;


        	}
        	return null;
	    }
		
        /**
         * Runs on the UI thread once the write finished.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
          
            sendAfterSave();
        }

	}

    private void sendAfterSave(){
        switch (sodZakaza.status) {
            case 0:
                if (sodZakaza.targstatus==1){
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 15:
                break;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
	class LoadOldZakaz extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
        	Uri doc=Uri.parse("content://com.provider.mobitrade/doccontents/"+sodZakaza.idzakaza);
            Cursor cursor = getContentResolver().query(doc, null, null, null, null);
            if (cursor.moveToFirst()) {
                int goodscodeIndex = cursor.getColumnIndex("goodscode");
                int zakazIndex = cursor.getColumnIndex("zakaz");
                int priceIndex = cursor.getColumnIndex("price");
                int goodparentcodeIndex = cursor.getColumnIndex("goodparentcode");
                int goodnameIndex = cursor.getColumnIndex("goodname");
                int discountIndex = cursor.getColumnIndex("discount");

                while (true) {
                    tekZakaz.add(new TekZakazTemp(cursor.getString(goodnameIndex), cursor.getString(goodscodeIndex), cursor.getString(goodparentcodeIndex), cursor.getDouble(priceIndex), cursor.getDouble(zakazIndex), cursor.getDouble(priceIndex) * cursor.getDouble(zakazIndex), cursor.getDouble(discountIndex)));
                    addOpenGroup(cursor.getString(goodparentcodeIndex));
                    if (cursor.moveToNext() == false)
                        break;
                }
            }

            cursor.close();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	getIe("");
        	
        	updateSumZakaza();
	        updateForms();
        }

	}

    /**
     * Registers for both GPS and network fixes at most every 10 s and 10 m, and resets gpsCounter
     * so showLocation stops after two fixes.
     */
    public void updateGeo() {
        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
            // perm is false only on API 23 and up when neither fine nor coarse location is
            // granted; older versions always pass.
            boolean perm = (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? false : true;
            if (perm) {
                gpsCounter=0;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10*1000, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*1000, 10, locationListener);
            }
        }

    }

	
    /**
     * Forwards fixes to showLocation and records provider status in MainActivity.posStatus.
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
            // When a provider comes back on, its last known fix is pushed at once; a null fix is
            // ignored in showLocation.
            boolean perm = (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? false : true;
            if (perm) {
                showLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MainActivity.posStatus = status;
            } else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
                MainActivity.posStatus = status;
            }
        }
    };

    /**
     * False without a manager; otherwise true if GPS or the network provider is enabled.
     */
    private boolean checkEnabled() {
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Both providers fill the same MainActivity globals, and posType "S" is written in both cases.
     * The position string is built from posStatus as last set by onStatusChanged.
     */
    private void showLocation(Location location) {
        if (location == null) return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
            MainActivity.posActual = new DateBuilder().getNow();

        } else if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
            MainActivity.posActual = new DateBuilder().getNow();
        }

        if (checkEnabled()==true) {
            // Appending ten zeros then cutting to ten characters gives a fixed width: 43.25
            // becomes "43.2500000" and 76.123456789 becomes "76.1234567". The third field comes
            // from Retails.RetailInRoute for the current time.
            String lat = String.valueOf(MainActivity.posLatitude)+"0000000000";
            String long0 = String.valueOf(MainActivity.posLongitude)+"0000000000";

            sodZakaza.geogps = lat.substring(0,10)+","+long0.substring(0,10)+","+Retails.RetailInRoute(cont,sodZakaza.tercode, sodZakaza.retailcode, new DateBuilder().getNow());
            new saveVizit().execute("12");
        }
        // The first fix leaves updates on; the second (counter 2) removes them.
        gpsCounter++;

        boolean perm = (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? false : true;
        if (perm) {
            if (gpsCounter>1) {
                locationManager.removeUpdates(locationListener);
            }
        }

    }

    /**
     * Toggles allowdiscount between 0 and 1 and saves it with action 11, which writes
     * allowdiscount and comment.
     */
    public void butZakazDiscount_Click(View v){
        if (sodZakaza.allowdiscount==1){
            sodZakaza.allowdiscount=0;
        }else{
            sodZakaza.allowdiscount=1;
        }
        sodZakaza.modify=1;
        sodZakaza.targstatus=0;
        new saveVizit().execute("11");
        updateForms();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops location updates under the same posEnable and permission checks that updateGeo used to
     * start them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
            boolean perm = (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? false : true;
            if (perm) {
                locationManager.removeUpdates(locationListener);
            }
        }

    }

    /**
     * A stop caused by starting ClientsActivity or InputActivity only clears notSave.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (notSave) {
            notSave = false;
        } else if (!rOnly) {
            sodZakaza.retailcode.equals("00000000");
            sodZakaza.pricecode.equals("00000000");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
