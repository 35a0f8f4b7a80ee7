/*
 * Binds a list of ListData entries to list rows, choosing a row layout for each item from its
 * group, hide, myretail and last-visit fields. Group rows show only the name. Other rows also show
 * the address, last visit, payment terms, comment and a missing registration-number notice. Red
 * text flags old visits and payment problems. The list is kept by reference, not copied.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CatalogAdapter extends BaseAdapter {
    
  Context cont;
  LayoutInflater lInflater;
  ArrayList<ListData> objects;

  CatalogAdapter(Context context, ArrayList<ListData> products) {
    cont = context;
    objects = products;
    lInflater = (LayoutInflater) cont
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return objects.size();
  }

  @Override
  public Object getItem(int position) {
    return objects.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The list position doubles as the row id, so ids shift if the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ListData p = (ListData) getItem(position);    
    View view;
    // Group headers (retailgroup 1) pick the open or closed layout from isopen and show only the
    // name; nothing else is bound for them.
    if (p.retailgroup==1){
    	if(p.isopen==1){
    		view = lInflater.inflate(R.layout.my_item_g, parent, false);
    	}
    	else{
    		view = lInflater.inflate(R.layout.my_item_gw, parent, false); 
    	}
    	
		((TextView) view.findViewById(R.id.tvLog)).setText(p.retailname);
    }
    else{
	    // For other rows, hidden entries get my_item_d. myretail 2 gets the visited layout only if
	    // the last visit fell on today. myretail 1 and any other value each get their own layout.
	    if(p.hide==0){
	    	if(p.myretail==2){
		    	if(p.lastvisit!=0){
		    		if (new DateBuilder().getBeginOfDay(p.lastvisit)==new DateBuilder().getNowDate()){
		    			view = lInflater.inflate(R.layout.my_item_visited, parent, false);
		    		}
		    		else{
		    			view = lInflater.inflate(R.layout.my_item, parent, false);
		    		}
		    	}
		    	else{
		    		view = lInflater.inflate(R.layout.my_item, parent, false);
		    	}
	    	}
	    	else{
	    		if(p.myretail==1){
	    			view = lInflater.inflate(R.layout.my_item_b, parent, false);
	    		}
	    		else{
	    			view = lInflater.inflate(R.layout.my_item_i, parent, false);
	    		}
	    	}
	    }
	    else{
	    	view = lInflater.inflate(R.layout.my_item_d, parent, false);
	    }
	
	    boolean paymentProblem = false;
	    
	    // Actual days or documents above the allowed ones mark a payment problem; for example, 30
	    // allowed days with 45 actual turns the terms line red.
	    if (p.consDay<p.faktDay||p.consDoc<p.faktDoc){
	    	paymentProblem=true;
	    }
		((TextView) view.findViewById(R.id.tvLog)).setText(p.retailname);
		((TextView) view.findViewById(R.id.textView2)).setText(
										cont.getString(R.string.catalogadapter_address)+" "+p.retailaddres);
		if(p.lastvisit!=0){
			if(new DateBuilder().getBeginOfDay(p.lastvisit)==new DateBuilder().getNowDate()){
				((TextView) view.findViewById(R.id.tvLastVizit))
					.setText("Последний визит: Сегодня");
			}
			else{
				((TextView) view.findViewById(R.id.tvLastVizit)).
					setText("Последний визит: "+new DateBuilder().getReadable(p.lastvisit));
			}
		}
		else{
			((TextView) view.findViewById(R.id.tvLastVizit))
				.setText("Последний визит: Нет данных");
		}
		// Turns the visit line red when today's start minus the visit day's start is at least
		// 7*24*60*60 = 604800.
		if((new DateBuilder().getNowDate()-new DateBuilder().getBeginOfDay(p.lastvisit))>=7*24*60*60){
			((TextView) view.findViewById(R.id.tvLastVizit)).setTextColor(Color.RED);
		}
		// All four terms at zero means there are no terms to show, so the line is hidden.
		if (p.consDay==0 && p.consDoc==0 && p.faktDay==0 && p.faktDoc==0){
			((TextView) view.findViewById(R.id.tvOplata)).setVisibility(View.GONE);
		}
		else{
			((TextView) view.findViewById(R.id.tvOplata))
				.setText(cont.getString(R.string.catalogadapter_razresheno)+" "
						+cont.getString(R.string.catalogadapter_dney)+" "+p.consDay+"/"
						+cont.getString(R.string.catalogadapter_dok)+p.consDoc+"; "
						+cont.getString(R.string.catalogadapter_fakt)+" "
						+cont.getString(R.string.catalogadapter_dney)+p.faktDay+"/"
						+cont.getString(R.string.catalogadapter_dok)+p.faktDoc);
			((TextView) view.findViewById(R.id.tvOplata)).setVisibility(View.VISIBLE);
			if(paymentProblem){
				((TextView) view.findViewById(R.id.tvOplata)).setTextColor(Color.RED);
			}
		}
		if(p.comment.trim().isEmpty()){
			((TextView) view.findViewById(R.id.tvComment)).setVisibility(View.GONE);
		}
		else{
			((TextView) view.findViewById(R.id.tvComment)).setText(p.comment);
			((TextView) view.findViewById(R.id.tvComment)).setVisibility(View.VISIBLE);
		}
		// The notice appears only when the MainActivity flag is on and regnom is 0; otherwise the
		// text is cleared.
		boolean showbinnum =MainActivity.showBadIIN&(p.regnom==0);
		if(showbinnum){
			((TextView) view.findViewById(R.id.tvRegNom)).setText(R.string.catalogadapter_netbin);
		}
		else{
			((TextView) view.findViewById(R.id.tvRegNom)).setText("");
		}
}    	
    return view;
  }
}
