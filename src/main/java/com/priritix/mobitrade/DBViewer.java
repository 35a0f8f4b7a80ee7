/*
 * Lets the user browse any app database table as an HTML grid in a WebView, 100 rows per page, or
 * wipe a table or the whole database. A button opens a picker whose entries are the table labels
 * plus a final clear-database entry. Picking a table counts its rows and renders the first page;
 * the next and back buttons then move the offset and re-render. Clearing the system table or the
 * whole database sets MainActivity.needFinish and closes the activity.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DBViewer extends Activity {
	
	public TextView tvDBCnt;
	/**
	 * Total rows of the chosen table, counted when it is picked; it bounds the next button.
	 */
	public int recCounter;
	/**
	 * Row offset of the current page, always a multiple of 100 and never below 0.
	 */
	public int begCounter;
	public Context cont;
	public ArrayAdapter<String> adapter;
	private ArrayList<String> qrResult;
	private ArrayList<String> tNames;
	/**
	 * Each entry's [0] is the SQL table name and its [1] is the label shown in the picker, in
	 * matching order.
	 */
	private ArrayList<String[]> tables;
	private String tableName;
	public WebView myWebView;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.db_viewer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
        cont=this;
        tables = new MTUtils().getDBTables(cont);
        tvDBCnt=(TextView) findViewById(R.id.tvDBCnt);
        tvDBCnt.setText("0/0");
        recCounter=0;
        begCounter=0;
        
        myWebView = (WebView) findViewById(R.id.wv_db);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDefaultTextEncodingName("utf-8");
        
        qrResult = new ArrayList<String>();
        tNames=new ArrayList<String>();
        for (int i=0;i<tables.size();i++){
        	tNames.add(tables.get(i)[1]);
        }
        // This entry is appended last, so every index below it maps straight to tables.
        tNames.add("Очистить базу данных.");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, qrResult);
    }
    
    public void btnDBViewer_click(View v) 
    {
      // Removing the dialog first forces onCreateDialog to rebuild it rather than reuse the cached
      // one.
      removeDialog(0);
      showDialog(0);
    }
    
    @Override
  	  protected Dialog onCreateDialog(int id) 
    	  {
    	      AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	      if (id == 0) 
    		  {
    	        adb.setTitle(R.string.dbviewer_selecttable);
    	        adb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, tNames),
    	          myClickListener);
    	      }
    	      return adb.create();
    	   }
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() 
   	  {
   	    public void onClick(DialogInterface dialog, int which) 
   	    {
   	      if (tNames.get(which).equals("Очистить базу данных.")){
   	    	  //Уничтожим все таблицы
   	    	  //Создадим структуру обратно.
   	    	  ArrayList<String[]> sys = new MTUtils().getDBStricture();
   	    	  // Each structure entry is dropped by its [0] name and recreated from its [1]
   	    	  // definition when one is present.
   	    	  for(int i=0;i<sys.size();i++){
  		  	    	cont.getContentResolver().query(MainActivity.URIrawquery, null, "DROP TABLE IF EXISTS "+sys.get(i)[0], null, null).close();
  		  	    	if (sys.get(i).length>=2){
  		  	    		cont.getContentResolver().query(MainActivity.URIrawquery, null, "create table "+sys.get(i)[1]+";", null, null).close();
  		  	    	}
   	    	  }
  		  	  MainActivity.needFinish=true;
  		  	  finish();
  		  	  // Here which points past the end of tables, so the method must stop before indexing
  		  	  // it.
  		  	  return;
   	      }
   	      tableName = tables.get(which)[0];
   	      qrResult.clear();
          Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");
          // Counts rows with a full SELECT so paging knows when to stop; the offset then resets to
          // the first page.
          Cursor c = getContentResolver().query(URIrawquery, null, 
        		  "SELECT * FROM " + tableName, null, null);
          recCounter=c.getCount();
          c.close();
          begCounter=0;
          tvDBCnt.setText(String.valueOf(begCounter)+"/"+String.valueOf(recCounter));
		  updateTable();
   	    }
   	  };

     private void updateTable(){
    	 if (tableName==null){
    		 return;
    	 }
    	 if(tableName.length()==0){
    		 return;
    	 }
    	 Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");
    	 String html ="<HTML><HEAD><TITLE>Table</TITLE></HEAD>"+
    			 					"<BODY><TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>"+
    			 					"<CAPTION ALIGN=LEFT VALIGN=TOP>"+tableName+"</CAPTION>";
    	 tvDBCnt.setText(String.valueOf(begCounter)+"/"+String.valueOf(recCounter));
    	 String tOrder="";
    	 // The system table is sorted by name so its pages come out in a fixed order.
    	 if(tableName.equals("system")){
    		 tOrder=" ORDER BY name";
    	 }
    	 Cursor c = getContentResolver().query(URIrawquery, null, 
        		  "SELECT * FROM " + tableName+tOrder+" LIMIT 100 offset "+begCounter, null, null);
    	 int clmns = c.getColumnCount();
        if (clmns>0){
	    	html=html+"<TR>";
	    	for (int i=0;i<clmns;i++){
	    		html=html+"<TD>";
	    		html=html+c.getColumnName(i);
	    		html=html+"</TD>";
	    	}
	    	html=html+"</TR>";
        }
	    if (c.moveToFirst()) {
	    		html=html+"<TR>";
        		for (int i=0;i<clmns;i++){
        			html=html+"<TD>";
        			if(tableName.equals("system")){
        				// In system rows whose column 1 is inetpwd, a non-empty column 2 value is
        				// shown as asterisks.
        				if (c.getString(1).equals("inetpwd")&&i==2&&c.getString(i).trim().length()>0){
        					html=html+"*****";
        				}
        				else{
        					html=html+c.getString(i);
        				}
        			}
        			else{
        				html=html+c.getString(i);
        			}
        			html=html+"</TD>";
        		}
        		html=html+"</TR>";
		        // moveToFirst already rendered the first row, so this loop continues from the
		        // second.
		        while ( c.moveToNext()) { 
		    		html=html+"<TR>";
		    		for (int i=0;i<clmns;i++){
		    			html=html+"<TD>";
		    			if(tableName.equals("system")){
		    				if (c.getString(1).equals("inetpwd")&&i==2&&c.getString(i).trim().length()>0){
		    					html=html+"*****";
		    				}
		    				else{
		    					html=html+c.getString(i);
		    				}
		    			}
		    			else{
		    				html=html+c.getString(i);
		    			}
		    			html=html+"</TD>";
		    		}
		    		html=html+"</TR>";
		        }
        }
	    c.close();
	    html = html+"</TABLE></BODY></HTML>";
	    // A null base URL loads the markup as a standalone page decoded as UTF-8.
	    myWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
     
     public void btnClear_click(View v){
    	    if (tableName==null){
    	    	return;
    	    }
    	    Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");
    	    // Deletes every row of the current table; the page on screen is not redrawn.
    	    getContentResolver().query(URIrawquery, null, "DELETE FROM " + tableName, null, null).close();
		    if(tableName.equals("system")){
		    	MainActivity.needFinish=true;
		    	finish();
		    }
     }
     
     public void btnNext_click(View v){
    	 // Advances only if another page exists: with 250 rows the offset goes 0, 100, 200 and
    	 // then stops, since 300 is not below 250.
    	 if (begCounter+100<recCounter){
    	 	begCounter=begCounter+100;
    	 	updateTable();
    	 }
     }
     public void btnBack_click(View v){
    	 // Clamped so that going back from the first page stays at offset 0.
    	 begCounter=begCounter-100;
    	 if (begCounter<0){
    		 begCounter=0;
    	 }
    	 updateTable();
     }
     
	 private void sayToast(String msg) {
		 Toast toast = Toast.makeText(cont, this.getString(R.string.dbviewer_records)+msg, Toast.LENGTH_LONG);
		 toast.show();
	}     
}
