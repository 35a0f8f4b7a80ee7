/*
 * Looks up price lists for a retail outlet in a territory through the provider's rawquery URI,
 * which takes a full SQL statement with positional arguments. Both methods query specprice rows
 * matching the territory and outlet first. Only if there are none do they fall back to the price
 * list linked to the territory through its gprice column. getDefPrice returns one code/name pair
 * and starts from a preset pair with a localized label. getActualPrices returns every matching
 * pair, and its list is empty when neither query finds a row. Each cursor it opens is closed
 * before the method returns.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class Pricing {
	
	public String[] getDefPrice(Context context, String retailcode, String territorycode)
	{
		Uri rawqueryURI = null;
		Cursor specpriceCursor = null;
		// Returned unchanged when neither query yields a row.
		String[] resStr= {"00000000-0000-0000-0000-000000000000",context.getString(R.string.praisnevybran)};
		rawqueryURI = Uri
					.parse("content://com.provider.mobitrade/rawquery");
		// The arguments go in placeholder order, territory first and then outlet. The left outer
		// join still yields a row whose price code has no pricelist entry, with a null name.
		specpriceCursor = context.getContentResolver().query(rawqueryURI, null,
					"SELECT sp.price as pricecode, pl.name as pricename FROM specprice AS sp "+
					"left outer join (SELECT sid,name FROM pricelist) as pl "+
					"on sp.price = pl.sid "+
					"WHERE sp.territory = ? AND sp.retail = ? ORDER BY sp.prioritet DESC",
				   new String[] {territorycode,retailcode},null);
		// Only the first row is used, and the DESC ordering makes it the one with the highest
		// prioritet.
		if (specpriceCursor.moveToFirst())  resStr = new String[] { 
				specpriceCursor.getString(specpriceCursor.getColumnIndex("pricecode")),
				specpriceCursor.getString(specpriceCursor.getColumnIndex("pricename"))
			};
		else
		{
				// Runs only when the outlet has no specprice rows in this territory.
				Cursor territoryCursor = context.getContentResolver().query(rawqueryURI, null,
						"SELECT pl.name as pricename, pl.sid as pricecode FROM pricelist as pl "+
						"inner join territory as ter on pl.sid = ter.gprice "+
						"WHERE ter.sid = ?",
					   new String[] {territorycode},null);
				if (territoryCursor.moveToFirst()) resStr = new String[] { 
						territoryCursor.getString(territoryCursor.getColumnIndex("pricecode")),
						territoryCursor.getString(territoryCursor.getColumnIndex("pricename"))
					};
				// Closed inside the else branch because it is only opened there.
				territoryCursor.close();
		}
		specpriceCursor.close();
		return resStr;
	}
	
    public ArrayList<String[]> getActualPrices(Context context, String retailcode, String territorycode)
    {
    	Uri rawqueryURI = null;
		Cursor specpriceCursor = null;
		ArrayList<String[]> res = new ArrayList<String[]>();
		// Entries only come from query rows, so when nothing matches the caller gets an empty
		// list, not this pair.
		String[] resStr= {"00000000-0000-0000-0000-000000000000",context.getString(R.string.praisnevybran)};
		rawqueryURI = Uri
					.parse("content://com.provider.mobitrade/rawquery");
		// Same match as getDefPrice, but ordered by price list name, since every row is kept.
		specpriceCursor = context.getContentResolver().query(rawqueryURI, null,
				"SELECT sp.price as pricecode, pl.name as pricename FROM specprice AS sp "+
				"left outer join (SELECT sid,code,name FROM pricelist) as pl "+
				"on sp.price = pl.sid "+
				"WHERE sp.territory = ? AND sp.retail = ? ORDER BY pl.name",
			   new String[] {territorycode,retailcode},null);
		if (specpriceCursor.moveToFirst()) 
		{
			// do/while because moveToFirst has already placed the cursor on the first row.
			do {
				// A fresh array is made per row because the list keeps references; refilling one
				// array would leave every entry showing the last row.
				resStr= new String[]{specpriceCursor.getString(specpriceCursor.getColumnIndex("pricecode")),
					specpriceCursor.getString(specpriceCursor.getColumnIndex("pricename"))};
				res.add(resStr);	
			} while(specpriceCursor.moveToNext());
		}
		else
		{
				Cursor territoryCursor = context.getContentResolver().query(rawqueryURI, null,
						"SELECT pl.name as pricename, pl.sid as pricecode FROM pricelist as pl "+
						"inner join territory as ter on pl.sid = ter.gprice "+
						"WHERE ter.sid = ?",
						new String[] {territorycode},null);
				if (territoryCursor.moveToFirst()) 
				{
					resStr= new String[]{territoryCursor.getString(territoryCursor.getColumnIndex("pricecode")),
							territoryCursor.getString(territoryCursor.getColumnIndex("pricename"))};
					res.add(resStr);
				}		
				territoryCursor.close();
		}
		specpriceCursor.close();
		return res;
    }
	
}
