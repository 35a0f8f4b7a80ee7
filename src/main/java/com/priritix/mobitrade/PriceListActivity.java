/*
 * Browses a goods catalogue as a tree. For the current group it shows the ancestor groups, the
 * child groups and the goods, with price and stock for a chosen price list and store. onCreate
 * loads the selectable price lists and stores, takes the defaults from territory rows and lists
 * the root level. getPrices rebuilds the shared aList from the providers whenever the group, price
 * list, store or stock filter changes, and each caller then notifies catAdapter. A broadcast
 * receiver registered in onResume and removed in onPause keeps the stock-refresh button's label
 * and enabled state in step with the exchange status.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class PriceListActivity extends Activity
{
	public String tecCode = "";		// текущая группа
	public ArrayList<PriceListData> aList;
	
	public String nowPrice = "";	// текущий прайс-лист
	public String nowSklad = "";	// текущий склад	
	public String terCode = "";		// территория, определяется в начале
	
	/**
	 * Names and codes are added in pairs, so a dialog position indexes both lists of its pair.
	 */
	public ArrayList<String> nameOfPL;
	public ArrayList<String> codeOfPL;
	public ArrayList<String> nameOfSL;
	public ArrayList<String> codeOfSL;
	
	public Button btSelPrice;
	public Button btSelSklad;
	public Button btAllGoods;
	public Button btOnlyStocks;
	public Button butUpdPrice;

	/**
	 * When true, only goods with positive stock in the chosen store are listed; btAllGoods and
	 * btOnlyStocks show whichever button switches to the other mode.
	 */
	public boolean tolkoSOstatkami = true;

	public ListView clList;

	public PriceListCatalogAdapter catAdapter;

	public Context cont;

	/**
	 * Receiver for EXSTATUS_CHANGED broadcasts; a new one is built on every onResume.
	 */
	BroadcastReceiver exStatusReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.price_list);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		cont = this;

		aList = new ArrayList<PriceListData>();

		clList = (ListView) findViewById(R.id.plList);
		
		nameOfPL = new ArrayList<String>();
		codeOfPL = new ArrayList<String>();
		nameOfSL = new ArrayList<String>();
		codeOfSL = new ArrayList<String>();
		
		// Список всех прайс-листов
		Cursor curs;
		// The all-zero sid is left out of the selectable price lists.
		String query = "SELECT pl.name as pricename, pl.sid as sid FROM pricelist as pl WHERE pl.sid <> '00000000-0000-0000-0000-000000000000'";
		Uri rtp = MainActivity.URIrawquery;
		curs = getContentResolver().query(rtp, null, query, null, null);        
		if (curs.moveToFirst())         
		{           
			int pricename = curs.getColumnIndex("pricename");            
			int pricecode = curs.getColumnIndex("sid");            
			do             
			{	
				nameOfPL.add(curs.getString(pricename));
				codeOfPL.add(curs.getString(pricecode));
			}             
			while (curs.moveToNext());         
		}
		curs.close();
		
		// Прайс-лист на текущей территории
		curs = getContentResolver().query(rtp, null, "SELECT gprice FROM territory WHERE sid = ?", new String[] { MainActivity.terCode }, null);        
		// nowPrice stays empty when the territory named by MainActivity.terCode has no row.
		if (curs.moveToFirst()) nowPrice = curs.getString(curs.getColumnIndex("gprice"));				
		curs.close();
		
		btAllGoods = (Button) findViewById(R.id.butVesPrice);
		btOnlyStocks = (Button) findViewById(R.id.butTolkoSOstatkami);
		
		// Stock-only mode is the starting state, so only the button for showing all goods is
		// visible.
		btAllGoods.setVisibility(View.VISIBLE);
		btOnlyStocks.setVisibility(View.GONE);
		
		// Список всех складов
		Uri allSklads = Uri.parse("content://com.provider.mobitrade/sklad");
		curs = getContentResolver().query(allSklads, null, null, null, null);
		if (curs.moveToFirst())         
		{           
			int cn = curs.getColumnIndex("name");            
			int cc = curs.getColumnIndex("sid");            
			do             
			{	
				nameOfSL.add(curs.getString(cn));
				codeOfSL.add(curs.getString(cc));
			}             
			while (curs.moveToNext());         
		}
		curs.close();
		
		// The store comes from the territory saved under the "territory" preference, which is a
		// different source from the MainActivity.terCode used for the price list above.
		terCode = new MyPreferences().getString(this, "territory");
		nowSklad = getSkladCodeByTerritory(terCode);	// По коду территории берем код склада
		
		// Надписи на кнопках выбора прайс-листа и склада
		btSelPrice = (Button) findViewById(R.id.butSelectPrice);
		btSelSklad = (Button) findViewById(R.id.butSelectSklad);
		btSelPrice.setText(nadpisiKnopok("Price", nowPrice));
		btSelSklad.setText(nadpisiKnopok("Sklad", nowSklad));
		
		// Кнопка обновления остатков
		butUpdPrice = (Button) findViewById(R.id.butUpdPrice);
		// The label shows the time stored under oldofstocks, read with 0 as the default when
		// nothing was saved.
		String bt = getString(R.string.ostatkiaktualnyna) + new DateBuilder().getReadableDateTime(new MyPreferences().getLong(cont, "oldofstocks", 0));
		bt += getString(R.string.nazhmitedlyaobnovleniya);
		butUpdPrice.setText(bt);
		
		// Сами строчки списка
		getPrices("00000000-0000-0000-0000-000000000000", nowPrice, nowSklad);
	
		// aList has already been filled by getPrices, and the adapter keeps this same list for all
		// later rebuilds.
		catAdapter = new PriceListCatalogAdapter(cont, aList);

		clList.setAdapter(catAdapter);

		// слушатель выбора в списке
		clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Goods rows come from queries that require NOM.isgroup = 0, so their type is 0
				// and tapping them does nothing.
				PriceListData row = aList.get(position);
				
				String pcode = row.goodscode;				
				int ptype = row.goodstype;
				  
				// Type 1 rows are groups and open one level down, type 3 rows are ancestors and
				// open that level up; goods rows carry everything already shown.
				if (ptype == 1 || ptype == 3)	// Группу открываем
				{
					getPrices(pcode, nowPrice, nowSklad);	
					catAdapter.notifyDataSetChanged();
				}
				// Если это не группа, то pcode, извлеченный выше – это код товара и по нему ничего не ищем — на экране есть вся нужная информация
			}
		});		
	}

	/**
	 * Rebuilds aList for groupCode: ancestor groups first as type 3, then child groups as type
	 * 1, then goods of this group.
	 */
	public void getPrices(String groupCode, String pric, String sklad)
	{
		// tecCode records the shown group so that the filter and selection handlers can rebuild
		// the same level.
		tecCode = groupCode;
		aList.clear();
		
		String group = "";

		// Сначала добавим родительские группы текущей группы tecCode
		
		if (!groupCode.equals(""))
		{
			// Each pass looks up group by sid, moves group to that row's parent and inserts the
			// row at index 0, so the top ancestor ends up first and the current group last.
			// Starting at B under A under the root, with the root's parent empty, the result is A
			// then B, because the root sid is skipped.
			group = groupCode;
			do
			{
				Uri gdgr = Uri.parse("content://com.provider.mobitrade/nomenclature");
				Cursor curs = getContentResolver().query(gdgr, null, "sid = ? AND isgroup = 1", new String[] { group }, null);
				
				int cp = 0;
				int cn = 0;			
				int cc = 0;

				// A group row that is not found ends the walk, as an empty parent does.
				if (curs.moveToFirst())
				{
					cp = curs.getColumnIndex("parent");
					cn = curs.getColumnIndex("name");
					cc = curs.getColumnIndex("sid");

					group = curs.getString(cp);
					// Корневой в елемент списка не добавляем
					if (!curs.getString(cc).equals("00000000-0000-0000-0000-000000000000"))
					{
						aList.add(0, new PriceListData(curs.getString(cn), curs.getString(cc), 3, 0, 0));
																		// Тип 3 — это элемент для перехода "вверх" по дереву
					}
				}
				else
				{
					group = "";
				}
				
				curs.close();
			}
			while (!group.equals(""));
		}
		
		// Добавляем к строчкам прайс-листа список текущих групп	
		Uri gdgr = Uri.parse("content://com.provider.mobitrade/nomenclature");
		// Child groups are sorted by name and added after the ancestors as type 1.
		Cursor curs = getContentResolver().query(gdgr, null, "parent = ? AND isgroup = 1", new String[] { groupCode }, "name");
		
		int cn = 0;			
		int cc = 0;

		if (curs.moveToFirst())
		{
			cn = curs.getColumnIndex("name");
			cc = curs.getColumnIndex("sid");

			do
			{							
				// Наменклатурные группы сразу отправляем в список (всегда)
				aList.add(new PriceListData(curs.getString(cn), curs.getString(cc), 1, 0, 0));	// Тип 1 — это элемент как группа товаров
			}
			while (curs.moveToNext());
		}
		
		curs.close();
		
		// Теперь вытащим наименования текущего прайс-листа

		String zapros;
		
		// Stock-only mode inner-joins ostatki and keeps only rows for this store with ostatok
		// above zero. The other mode left-joins both price and stock, so goods that have neither
		// still appear.
		if (tolkoSOstatkami) zapros = 	"SELECT DISTINCT NOM.name as goodname, NOM.code as goodcode, NOM.isgroup as goodgroup, NOM.sid as sid, " +
										"PRL.value as price, OST.ostatok as ostatok " +									
										"FROM nomenclature as NOM " +
										"inner join ostatki as OST on NOM.sid = OST.good " +
										"left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good " +										
										"WHERE (store = ? and NOM.parent= ? and NOM.isgroup = 0 and OST.ostatok > 0) " +
										"ORDER BY name";
		else zapros = 					"SELECT DISTINCT NOM.name as goodname, NOM.code as goodcode, NOM.isgroup as goodgroup, NOM.sid as sid, " +
										"PRL.value as price, OST.ostatok as ostatok " +
										"FROM nomenclature as NOM " +
										"left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good " +	
										"left outer join (SELECT ostatok, good FROM ostatki WHERE store = ?) as OST on NOM.sid = OST.good " +
										"WHERE (NOM.parent = ? and NOM.isgroup = 0) " + 										
										"ORDER BY name";
		Uri rawq = Uri.parse("content://com.provider.mobitrade/rawquery");										
		// The argument order pric, sklad, groupCode matches the order of the ? marks in both
		// queries: price subquery, store filter, then parent. Reordering the SQL requires
		// reordering this array.
		curs = getContentResolver().query(rawq, null, zapros, new String[] { pric, sklad, groupCode }, null);

		cn = curs.getColumnIndex("goodname");
		int cg = curs.getColumnIndex("goodgroup");
		int cf = curs.getColumnIndex("sid");			
		int co = curs.getColumnIndex("ostatok");			
		int cprice = curs.getColumnIndex("price");

		if (curs.moveToFirst())
		{
			do
			{
				// Price and stock are read as double; missing joined values read as 0.
				aList.add(new PriceListData(curs.getString(cn), curs.getString(cf), curs.getInt(cg), curs.getDouble(cprice), curs.getDouble(co)));
			}
			while (curs.moveToNext());
		}

		curs.close();
	}

	/**
	 * Returns to the root level and keeps the current price list, store and filter.
	 */
	public void butPriceNachalo_Click(View s)
	{
		getPrices("00000000-0000-0000-0000-000000000000", nowPrice, nowSklad);
		catAdapter.notifyDataSetChanged();
	}
	
	public void butPriceNazad_Click(View s)
	{
		// Тип 1 — это элемент как группа товаров
		// Тип 3 — это элемент для перехода "вверх" по дереву
	}

	public void butUpdPrice_Click(View s)
	{
		RunExchange ex = new RunExchange();
		// Passes an UpdateStocks job for terCode to RunExchange.addQuenie, then broadcasts
		// QUENIED_CHANGED2 so that receivers of that action can react.
		ex.addQuenie(cont, "", "UpdateStocks", terCode, 0, 0, 0, "", "");
			
		Intent intent = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");		
		sendBroadcast(intent);
	}
	
	public void butSelectPrice_Click(View s)
	{
		showDialog(0);
	}
	
	public void butSelectSklad_Click(View s)
	{
		showDialog(1);
	}
	
	/**
	 * Both filter handlers swap which toggle button is visible, then rebuild the current group
	 * level under the new mode.
	 */
	public void butPriceList_TolkoSOstatkami(View s)
	{
		tolkoSOstatkami = true;
		
		btAllGoods.setVisibility(View.VISIBLE);
		btOnlyStocks.setVisibility(View.GONE);
				
		getPrices(tecCode, nowPrice, nowSklad);
		catAdapter.notifyDataSetChanged();
	}

	public void butPriceList_VesPrice(View s)
	{
		tolkoSOstatkami = false;
		
		btAllGoods.setVisibility(View.GONE);
		btOnlyStocks.setVisibility(View.VISIBLE);
				
		getPrices(tecCode, nowPrice, nowSklad);
		catAdapter.notifyDataSetChanged();
	}
	
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			// which is a position in nameOfPL, and the same index in codeOfPL gives the code; the
			// open group is rebuilt with the new price list.
			nowPrice = codeOfPL.get(which);

			btSelPrice.setText(nadpisiKnopok("Price", nowPrice));
			
			getPrices(tecCode, nowPrice, nowSklad);
			catAdapter.notifyDataSetChanged();
		}
	};

	DialogInterface.OnClickListener myClickListenerS = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			// The chosen position maps into codeOfSL, and the open group is rebuilt with the new
			// store.
			nowSklad = codeOfSL.get(which);

			btSelSklad.setText(nadpisiKnopok("Sklad", nowSklad));
			
			getPrices(tecCode, nowPrice, nowSklad);
			catAdapter.notifyDataSetChanged();
		}
	};
		
	protected void onResume()
	{
		// Registered on every resume and unregistered in onPause, so the receiver only runs while
		// this screen is in the foreground.
		exStatusReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				intent.getStringExtra("EXCHMODE");

				boolean bb = new RunExchange().exchangeIsActive(cont);
				// The refresh button is disabled while RunExchange reports an active exchange, and
				// on each status broadcast its label is re-read from oldofstocks.
				butUpdPrice.setEnabled(!bb);
				
				String bt = getString(R.string.ostatkiaktualnyna) + new DateBuilder().getReadableDateTime(new MyPreferences().getLong(cont, "oldofstocks", 0));
				bt += getString(R.string.nazhmitedlyaobnovleniya);				
				butUpdPrice.setText(bt);
			}
		};
		registerReceiver(exStatusReceiver, new IntentFilter(new IntentFilter("com.priritix.mobitrade.EXSTATUS_CHANGED")));

		super.onResume();
	}
	
	protected void onPause() 
	{
		super.onPause();
		
		unregisterReceiver(exStatusReceiver);
	}
	
	// Печать на кнопках соответствующих значений прайс-листа и склада из справочников
	
	public String nadpisiKnopok(String prigl, String sid)
	{	
		// Returns the name of the last row matching sid in the pricelist or sklad provider. It
		// returns an empty string when nothing matches or when prigl is neither Price nor Sklad.
		String sql = "";     
		String nam = ""; 
	
		if (prigl.equals("Price"))
		{
			sql = "content://com.provider.mobitrade/pricelist";			
			Uri rtp = Uri.parse(sql);   
			Cursor curs = getContentResolver().query(rtp, null, "sid = ?", new String[] { sid }, null);        
			
			if (curs.moveToFirst())     
			{       
				int name = curs.getColumnIndex("name");        
			
				do       
				{         
					nam = curs.getString(name);
				}         
				while (curs.moveToNext());         			
			}       
			
			curs.close();
		}			
		
		if (prigl.equals("Sklad"))
		{
			sql = "content://com.provider.mobitrade/sklad";			
			Uri rtp = Uri.parse(sql);   
			Cursor curs = getContentResolver().query(rtp, null, "sid = ?", new String[] { sid }, null);        
		
			if (curs.moveToFirst())     
			{       
				int name = curs.getColumnIndex("name");        
			
				do       
				{         
					nam = curs.getString(name);
				}         
				while (curs.moveToNext());         			
			}       
			
			curs.close();		
		}
		
		return nam;
	}

	/**
	 * Dialog 0 lists price lists and dialog 1 lists stores; each has its own listener, so the
	 * chosen position goes to the matching code list.
	 */
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) 
		{
			case 0:           
				builder.setTitle(R.string.vyborpraisa);        
		
				final ArrayAdapter<String> modes = new ArrayAdapter<String>(this , android.R.layout.select_dialog_item, nameOfPL);        
		   
				builder.setAdapter(modes, myClickListener);     
				dialog = builder.create();        				
				break;
				
			case 1:           
				builder.setTitle(R.string.vybordklada);        
		
				final ArrayAdapter<String> modes2 = new ArrayAdapter<String>(this , android.R.layout.select_dialog_item, nameOfSL);        
		   
				builder.setAdapter(modes2, myClickListenerS);     
				dialog = builder.create();        				
				break;
				
			default:           
				dialog = builder.create();
				break;     
		}
		return dialog;
	}	
	
	/**
	 * Returns the store column of the first territory row with this sid, or an empty string when
	 * there is no such row.
	 */
	private String getSkladCodeByTerritory(String tcode) {
		Uri alls = Uri.parse("content://com.provider.mobitrade/territory");
		Cursor curs = getContentResolver().query(alls, null, "sid = ?", new String[] { tcode }, null);
		int cs = 0;
		String store = "";

		if (curs.moveToFirst()) {
			cs = curs.getColumnIndex("store");
			store = curs.getString(cs);
		}
		
		curs.close();
		
		return store;
	}
}
