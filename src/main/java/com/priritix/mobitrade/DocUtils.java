/*
 * Deletes stored documents. delVizitOnID starts from one document id and also gathers every
 * document whose promozakaz equals it. For each of these ids it removes the XML file in the app's
 * files directory, then the documents row, then the doccontents rows. delVizitInOut removes only
 * the XML file for a given name prefix.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class DocUtils {

	public void delVizitOnID(int pos, Context context) {
		// The list starts with pos itself, so the given document is deleted along with the
		// documents linked to it.
		ArrayList<Integer> arrUkD = new ArrayList<Integer>();
		arrUkD.add(pos);
		Uri uri = Uri.parse("content://com.provider.mobitrade/documents");
		// If no row has promozakaz equal to pos, only pos is processed.
		Cursor cc = context.getContentResolver().query(uri, null,
				"promozakaz = " + pos, null, null);
		String filename = "";
		if (cc.moveToFirst()) {
			do {
				int idd = cc.getInt(cc.getColumnIndex("_id"));
				arrUkD.add(idd);
			} while (cc.moveToNext());
		}
		cc.close();
		for (int i = 0; i < arrUkD.size(); i++) {
			uri = Uri.parse("content://com.provider.mobitrade/documents/"
					+ Integer.toString(arrUkD.get(i)));
			cc = context.getContentResolver().query(uri, null, null, null, null);
			// If the row is missing, no file is touched, but both provider deletes below still run
			// for that id.
			if (cc.moveToFirst()) {
				int idn = cc.getColumnIndex("nomerzakaza");
				// For example, nomerzakaza "15" gives the file name "15_doc.xml".
				filename = cc.getString(idn) + "_doc.xml";
				File inp = new File(context.getFilesDir().toString() + "/"
						+ filename);
				if (inp.exists()) {
					inp.delete();
				}
			}
			cc.close();
			context.getContentResolver().delete(uri, null, null);
			uri = Uri.parse("content://com.provider.mobitrade/doccontents/"
					+ Integer.toString(arrUkD.get(i)));
			// doccontents rows are addressed by the same document id as the documents row.
			context.getContentResolver().delete(uri, null, null);
		}
	}

	public void delVizitInOut(String filename, Context context) {
		// Uses the same "_doc.xml" naming as delVizitOnID, so both methods find the same file.
		filename = filename + "_doc.xml";
		File inp = new File(context.getFilesDir().toString() + "/" + filename);
		if (inp.exists()) {
			inp.delete();
		}
	}
}
