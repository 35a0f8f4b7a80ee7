package com.priritix.mobitrade;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import org.json.JSONException;
import org.json.JSONObject;

public class ExService extends Service
{
	public Context cont;
	public boolean needUpdateIerarh = false;
	public String INFO_UPDATED = "com.priritix.mobitrade.INFO_UPDATED";
	public String TOAST_UPDATED = "com.priritix.mobitrade.TOAST_UPDATED";

	/**
	 * Broadcasts a status line under the "infostatus" extra; cont must be set before this is
	 * called.
	 */
	private void sayStatus(String info)
	{
		Intent intent = new Intent(INFO_UPDATED);
		intent.putExtra("infostatus", info);
		cont.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a toast text under the "message" extra; cont must be set first.
	 */
	private void sayToast(String info)
	{
		Intent intent = new Intent(TOAST_UPDATED);
		intent.putExtra("message", info);
		cont.sendBroadcast(intent);
	}

	private void insertStore(JSONObject jbdy) throws JSONException
	{
		ContentValues cv = new ContentValues();
		Cursor cursor;
		Uri ur = Uri.parse("content://com.provider.mobitrade/sklad");
		// Upsert keyed by skladcode: an existing store is updated, otherwise a new row is
		// inserted.
		cursor = getContentResolver().query(ur, null, "skladcode = ?", new String[] { jbdy.getString("code") }, null);
		LogUtil.log("resp1 insert Skald2");
		cv.put("skladcode", jbdy.getString("code"));
		cv.put("skladname", jbdy.getString("name"));
		cv.put("usercode", jbdy.getString("usercode"));

		if (cursor.moveToFirst())
		{
			getContentResolver().update(ur, cv, "skladcode = ?", new String[] { jbdy.getString("code") });
			LogUtil.log("resp1 insert Skald30");
		}
		else
		{
			getContentResolver().insert(ur, cv);
			LogUtil.log("resp1 insert Skald31");
		}
		LogUtil.log("resp1 insert Skald3");
		cursor.close();
	}


	private void insertNomenclature(String ncode, String nname, String nparent, String nunit, int nisgroup, String nartikul, String nbarcode, String sid)
	{
		String nnparent = nparent;
		// items without a parent, except the root itself, are attached to the empty-GUID parent
		if (nparent.equals("") && !ncode.equals("mtgroot"))
		{
			nnparent = "00000000-0000-0000-0000-000000000000";
		}
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("name", nname);
		cv.put("code", ncode);
		cv.put("parent", nnparent);
		cv.put("unit", nunit);
		cv.put("artikul", nartikul);
		cv.put("barcode", nbarcode);
		cv.put("isgroup", nisgroup);
		Cursor cursor;
		Uri ur = Uri.parse("content://com.provider.mobitrade/nomenclature");
		// Nomenclature rows are keyed by sid, not code, so the same sid is updated in place
		// instead of duplicated.
		cursor = getContentResolver().query(ur, null, "sid = ?", new String[] { sid }, null);
		if (cursor.getCount() == 0)
		{
			getContentResolver().insert(ur, cv);

		}
		else
		{
			cursor.moveToFirst();
			getContentResolver().update(ur, cv, "sid = ?", new String[] { sid });
		}
		cursor.close();
		// Set after every insert or update so the group hierarchy is rebuilt later.
		needUpdateIerarh = true;
	}


	public void insertPriceList(String ncode, String nname, String nbasic)
	{
		ContentValues cv = new ContentValues();
		cv.put("pricecode", ncode);
		cv.put("pricename", nname);
		// Non-short-circuit | evaluates every test; "1", the localized R.string.da, "yes" or
		// "true" (case-insensitive) mark the basic price list, and anything else stores 0.
		if (nbasic.equals("1") | nbasic.equalsIgnoreCase(getString(R.string.da)) | nbasic.equalsIgnoreCase("yes")
			| nbasic.equalsIgnoreCase("true"))
		{
			cv.put("osnovnoi", 1);
		}
		else
		{
			cv.put("osnovnoi", 0);
		}
		Cursor cursor;
		Uri ur = Uri.parse("content://com.provider.mobitrade/pricelist");
		cursor = getContentResolver().query(ur, null, "pricecode = ?", new String[] { ncode }, null);
		if (cursor.getCount() == 0)
		{
			getContentResolver().insert(ur, cv);
		}
		else
		{
			int id;
			Uri uri;
			cursor.moveToFirst();
			// An existing price list is updated through its own _id URI rather than by pricecode,
			// so only that one row changes.
			id = cursor.getInt(cursor.getColumnIndex("_id"));
			uri = Uri.parse("content://com.provider.mobitrade/pricelist/" + String.valueOf(id));
			getContentResolver().update(uri, cv, null, null);
		}
		cursor.close();

	}


	public void updateReserv()
	{
		Uri ur;
		ur = Uri.parse("content://com.provider.mobitrade/reserv");
		// Keeps only reserve rows whose zakazcode is the _id of a visit with status 1 or 2; every
		// other reserve row is deleted.
		getContentResolver().delete(ur, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 1 OR  vizits.status = 2)", null);

	}
}
