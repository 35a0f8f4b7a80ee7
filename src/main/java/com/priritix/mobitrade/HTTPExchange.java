/*
 * Runs one sync round with a server over HTTP POST. getDataFromServer picks the request method
 * from the stored FirstStart flag and saves the response body as filein in the given directory. It
 * then parses that file line by line and posts back acknowledgements. Parsing handles only
 * territory records: it deletes, inserts or updates rows by reckey and queues a row in the confirm
 * table for each. sendConfirmation sends all queued rows in one request and clears the table only
 * on HTTP 200. Every provider call uses cont, so getDataFromServer must run before the private
 * helpers.
 */
package com.priritix.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPExchange {
	/**
	 * Set by getDataFromServer and read by every helper that reaches the content provider.
	 */
	private Context cont;

	public void getDataFromServer(String dev, String filesDirPath, Context context) {
		File inputFile;
		cont = context;
		try {
			// Removing the old file means a request that fails or does not return 200 leaves no
			// file, so the parse step after the try is skipped.
			inputFile = new File(filesDirPath + "/filein");
			if (inputFile.exists()) {
				inputFile.delete();
			}

			URL url = new URL("http://192.168.3.24");
			HttpURLConnection httpCon = (HttpURLConnection) url
					.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("User-Agent", "MyAndroid/1.6");
			httpCon.setRequestProperty("Content-Language", "ru-RU");
			httpCon.setRequestProperty("Content-Type",
					"application/unknow");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			httpCon.connect();
			boolean firstStart = new MyPreferences().getBoolean(cont, "FirstStart");
			int bMode = 0;
			// When FirstStart reads false, bMode becomes 1 and the body asks for firststart
			// instead of whatsnews.
			if (!firstStart) {
				bMode = 1;
			}
			OutputStream os = httpCon.getOutputStream();
			// For example, dev "D1" gives "dev=D1&method=whatsnews&mode=wifi".
			String mess = "dev=" + dev + "&method=whatsnews&mode=wifi";
			if (bMode != 0) {
				mess = "dev=" + dev + "&method=firststart&mode=wifi";
			}
			os.write(mess.getBytes());
			os.flush();
			os.close();
			int responseCode = httpCon.getResponseCode();
			LogUtil.log("rC1 " + responseCode);
			if (responseCode == 200) {
				InputStream is = httpCon.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				FileOutputStream fos = new FileOutputStream(filesDirPath
						+ "/filein");
				// read returns -1 at end of stream, which ends the copy; each chunk is written
				// with its actual length.
				while ((len = is.read(buffer, 0, 1024)) > -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Runs even after a caught exception, because parsing and confirmation depend only on
		// whether filein exists.
		inputFile = new File(filesDirPath + "/filein");
		if (inputFile.exists()) {
			startParser(inputFile);
			sendConfirmation(dev);
		}
	}

	private void startParser(File file) {
		LogUtil.log(file.getName());
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String str = "";
			// each line holds fields separated by ":%"
			while ((str = reader.readLine()) != null) {
				String[] tempArr = str.split(":%");
				// The line itself is not logged and field 8 (a territory's password) is masked.
				LogUtil.log("" + tempArr.length);
				for (int mm=0; mm<tempArr.length; mm++){
					LogUtil.log(mm+" "+(mm==8 ? "*****" : tempArr[mm]));
				}
				// Lines that are too short or name a table other than territory are dropped inside
				// parseItem, and the loop goes on.
				parseItem(tempArr);

			}
			// An IOException ends parsing silently; rows already written by earlier lines stay in
			// place.
			reader.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Field 1 names the table. A territory line needs at least 11 fields with an integer at index
	 * 10, which becomes the confirm version. If field 9 is "1", rows with that reckey are deleted.
	 * Any other value upserts fields 2 to 8, with kassaname always blank. Every accepted line,
	 * whether delete or upsert, queues one confirm row.
	 */
	private void parseItem(String[] tArr) {
		if (tArr.length < 2) {
			return;
		}
		String tableName = tArr[1];
		int rowId = 0;
		if (tableName.equals("territory")) {
			if (tArr.length < 11 || !isInteger(tArr[10])) {
				return;
			}
			String reckey = tArr[2];
			if (tArr[9].equals("1")) {
				Uri uri = Uri.parse("content://com.provider.mobitrade/"
						+ tableName);
				cont.getContentResolver().delete(uri, "reckey = ?",
						new String[] { reckey });
			} else {
				rowId = getIdRowByReckey(tableName, reckey);
				ContentValues cv = new ContentValues();
				cv.put("reckey", tArr[2]);
				cv.put("tercode", tArr[3]);
				cv.put("tername", tArr[4]);
				cv.put("scode", tArr[5]);
				cv.put("kassacode", tArr[6]);
				cv.put("kassaname", "");
				cv.put("mode", tArr[7]);
				cv.put("password", tArr[8]);
				// getIdRowByReckey returns -1 when no row matches, which selects insert over
				// update.
				if (rowId < 0) {
					Uri uri = Uri.parse("content://com.provider.mobitrade/"
							+ tableName);
					cont.getContentResolver().insert(uri, cv);
				} else {
					Uri uri = Uri.parse("content://com.provider.mobitrade/"
							+ tableName);
					cont.getContentResolver().update(uri, cv, "_id = ?",
							new String[] { Integer.toString(rowId) });
				}
			}
			insertConfirm(tableName, reckey, tArr[10]);
		}
	}

	private boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Goes through the provider's rawquery path, with the table name joined into the SQL and
	 * reckey bound as a parameter. With several matches the last row's _id is returned; with none
	 * the result is -1.
	 */
	private int getIdRowByReckey(String table, String reckey) {
		int rowId = -1;
		Uri uri = Uri.parse("content://com.provider.mobitrade/" + "rawquery");
		Cursor cc = cont.getContentResolver().query(uri, null,
				"SELECT _id FROM " + table + " WHERE reckey = ?",
				new String[] { reckey }, null);
		if (cc.moveToFirst()) {
			do {
				int ic = cc.getColumnIndex("_id");
				rowId = cc.getInt(ic);
			} while (cc.moveToNext());
		}
		cc.close();
		return rowId;
	}

	private void insertConfirm(String tableName, String key, String ver) {
		ContentValues cv = new ContentValues();
		cv.put("tablename", tableName);
		cv.put("code", key);
		// parseItem has already checked ver with isInteger, so this parse does not throw for lines
		// it accepts.
		cv.put("ver", Integer.parseInt(ver));
		Uri uri = Uri.parse("content://com.provider.mobitrade/confirm");
		cont.getContentResolver().insert(uri, cv);
	}

	/**
	 * Builds the body from table:code:ver entries, each ending in "~". For example, one territory
	 * row with code 7 and version 3 gives "dev=D&method=confirm&data=territory:7:3~". An empty
	 * confirm table sends an empty data value. Rows are removed only on a 200 response, so after a
	 * failed send they are sent again in the next round.
	 */
	private void sendConfirmation(String dev) {
		int colTablename = 0;
		String str = "dev=" + dev + "&method=confirm&data=";
		LogUtil.log("Start confirm upload", "ExService", "writeXml", 2438);
		Uri uri = Uri.parse("content://com.provider.mobitrade/confirm");
		Cursor cc = cont.getContentResolver().query(uri, null, null, null, null);
		if (cc.moveToFirst()) {
			colTablename = cc.getColumnIndex("tablename");
			int colCode = cc.getColumnIndex("code");
			int colVer = cc.getColumnIndex("ver");
			do {
				str += cc.getString(colTablename) + ":" + cc.getString(colCode) + ":"
						+ cc.getString(colVer) + "~";
			} while (cc.moveToNext());
		}
		cc.close();
		try {
			URL url = new URL("http://192.168.3.24");
			HttpURLConnection httpCon = (HttpURLConnection) url
					.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("User-Agent", "MyAndroid/1.6");
			httpCon.setRequestProperty("Content-Language", "ru-RU");
			httpCon.setRequestProperty("Content-Type",
					"application/unknow");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			httpCon.connect();
			OutputStream os = httpCon.getOutputStream();
			os.write(str.getBytes());
			os.flush();
			os.close();
			int responseCode = httpCon.getResponseCode();
			if (responseCode == 200) {
				cont.getContentResolver().delete(uri, null, null);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}
}
