/*
 * Supplies list rows built from a list of PriceListData, choosing a row layout from each entry's
 * goodstype. Type 0 rows show name, stock and price, with both numbers turned into plain decimal
 * text; types 1 and 3 show the name only; type 2 and any other value inflate a layout and set no
 * text. A new row is inflated on every getView call. Position serves as both item index and id.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PriceListCatalogAdapter extends BaseAdapter {
	Context cont;
	/**
	 * Held as passed in, not copied, so later changes to this list are what getCount and getItem
	 * report.
	 */
	ArrayList<PriceListData> objects;
	LayoutInflater lInflater;	
	
	PriceListCatalogAdapter(Context context, ArrayList<PriceListData> products) {
		cont = context; // Это контекст,из которого был вызван адаптер
		objects = products;
		// The inflater is fetched once here and reused for every row.
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Ids are positions, so an entry's id changes if entries before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		//  узнаем TYPE
		PriceListData p = (PriceListData) getItem(position);
		
	    // Each case must inflate its own layout, because the views looked up below only exist in
	    // the layout picked for that type.
	    switch (p.goodstype)
		   {
		    case 0:
		    	view = lInflater.inflate(R.layout.price_item, parent, false);
		    	((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname);
		    	
		    	// Plain digits without trailing zeros, so 12.0 becomes "12" and 12.5 stays "12.5".
		    	String tempsring=Double.toString(p.goodsostatok);
				// Going through Double.toString gives BigDecimal the short decimal form: 0.1 stays
				// "0.1", not the long binary expansion new BigDecimal(0.1) would give.
				// toPlainString keeps the result free of exponents, e.g. 100.0 strips to 1E+2 and
				// prints as "100".
				String stringostatok = new BigDecimal(tempsring).stripTrailingZeros().toPlainString();
				((TextView) view.findViewById(R.id.textgOstatok)).setText(stringostatok);
				
				// The price is formatted the same way, reusing both temporary strings.
				tempsring=Double.toString(p.goodscena);
				stringostatok = new BigDecimal(tempsring).stripTrailingZeros().toPlainString();
				((TextView) view.findViewById(R.id.textgPrice)).setText(stringostatok);
								
		    	break;
		    case 1:
		    	view = lInflater.inflate(R.layout.price_item_g, parent, false);
		    	((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname);	
		    	break;
		    case 2:
		    	// The type 2 layout gets no text, so its row looks the same for every entry.
		    	view = lInflater.inflate(R.layout.price_item_h, parent, false);
		    	break;		    	
		    case 3:
		    	view = lInflater.inflate(R.layout.price_item_go, parent, false);
		    	((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname);
		    	break;
		    default:
		    	// Unknown types reuse the type 1 layout but leave its name field unset.
		    	view = lInflater.inflate(R.layout.price_item_g, parent, false);
		    	break;
		   }		
	    
		return view;
	}
}
