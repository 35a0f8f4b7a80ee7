/*
 * Answers connectivity questions through ConnectivityManager and WifiManager and picks the server
 * to contact. GetFTPAddress chooses an address from up to four "network name&address" rules
 * matched against the connected Wi-Fi name, falling back to the default server key. getWSAddress
 * combines that address with the stored port, path, user and password.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetInfo {
	//====================================================
	// ЕСТЬ ЛИ InternetConnection
	public boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public boolean wifiIsEnabled(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Checks only the type of the active network, not whether it is connected.
		if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI))
		{
			return true;
		}
		return false;
	}

	public String getWiFiName(Context context) {
		WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		String name = "";
		// A null BSSID means no access point is joined, leaving the name empty.
		if (myWifiInfo.getBSSID() != null) { // Есть подключенная точка доступа
			String mySSID = myWifiInfo.getSSID();
			name = mySSID;
		}
		return name;
	}

	public String GetFTPAddress(Context context) {
		String serv = "";

		// Адреса серверов в виде "имя сети&адрес"
		serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER1).trim();
		String[] serv1 = serv.split("&");
		serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER2).trim();
		String[] serv2 = serv.split("&");
		serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER3).trim();
		String[] serv3 = serv.split("&");
		serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER4).trim();
		String[] serv4 = serv.split("&");
		serv = "";
		ConnectivityManager cMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cMgr.getActiveNetworkInfo();
		int typeNet = -1;
		// typeNet stays -1 without a connected network, which sends the lookup to the default even
		// if Wi-Fi reports an access point.
		if (nInfo != null && nInfo.isConnected())
			typeNet = nInfo.getType();
/// Поиск в Wifi
		WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		if (myWifiInfo.getBSSID() != null) { // Есть подключенная точка доступа
			String mySSID = myWifiInfo.getSSID();
			if (typeNet == ConnectivityManager.TYPE_WIFI) {
				// Rules are tried in order 1 to 4, and the first whose name occurs in the SSID and
				// whose address is not blank wins; contains also matches when getSSID wraps the
				// name in quotes, and an empty name part matches any SSID.
				if (serv1.length == 2 && mySSID.contains(serv1[0]) && serv1[1].trim().length() > 0) {
					serv = serv1[1].trim();
				} else if (serv2.length == 2 && mySSID.contains(serv2[0]) && serv2[1].trim().length() > 0) {
					serv = serv2[1].trim();

				} else if (serv3.length == 2 && mySSID.contains(serv3[0]) && serv3[1].trim().length() > 0) {
					serv = serv3[1].trim();

				} else if (serv4.length == 2 && mySSID.contains(serv4[0]) && serv4[1].trim().length() > 0) {
					serv = serv4[1].trim();

				} else {
					// ни одна сеть не совпала, берем по умолчанию
					serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER).trim();
				}

			} else {
				// не Wifi, берем по умолчанию
				serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER).trim();
			}
		} else {
			serv = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETSERVER).trim();
		}

		return serv;
	}

	public String[] getWSAddress(Context context) {
		// Slots: 0 address, 1 port, 2 path, 3 combined address, 4 user, 5 password.
		String[] adresses = new String[6];
		adresses[0] = GetFTPAddress(context);
		adresses[1] = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETPORT, "");
		adresses[2] = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETDATA, "");
		adresses[3] = "";
		// Example: address host, port 8080 and path /ws give host:8080/ws; an empty port or 80
		// gives host/ws.
		if (adresses[1].equals("") || adresses[1].equals("80"))
			adresses[3] = adresses[0] + adresses[2];
		else
			adresses[3] = adresses[0] + ":" + adresses[1] + adresses[2];
		adresses[4] = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETUSER, "");
		adresses[5] = new MyPreferences().getString(context, MyPreferences.APP_PREFERENCES_INETPASSWD, "");
		return adresses;
	}
}
