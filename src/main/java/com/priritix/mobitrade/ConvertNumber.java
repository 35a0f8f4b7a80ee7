package com.priritix.mobitrade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for turning scanned barcodes into document numbers and locations into a $GPRMC sentence.
 */
public class ConvertNumber {

	/**
	 * Returns {description+series, number, own flag}; all three stay empty unless the first three
	 * digits match a prefix and the length matches exactly.
	 */
	public String[] ConvertBarCodeToNumber(String barcode, Context context){
		//Определим типы НТД
		String[][] prefix = new String[6][4];//0-Префикс;1-Описание;2-Длина номера для кода;3-Свой или чужой 
		prefix[0][0]="000"; prefix[0][1]=context.getString(R.string.akt); prefix[0][2]="20"; prefix[0][3]="1";
		prefix[1][0]="001"; prefix[1][1]=context.getString(R.string.ast); prefix[1][2]="20"; prefix[1][3]="1";
		prefix[2][0]="002"; prefix[2][1]=context.getString(R.string.kst); prefix[2][2]="20"; prefix[2][3]="1";
		
		prefix[3][0]="100"; prefix[3][1]=context.getString(R.string.akt); prefix[3][2]="19"; prefix[3][3]="0";
		prefix[4][0]="101"; prefix[4][1]=context.getString(R.string.ast); prefix[4][2]="19"; prefix[4][3]="0";
		prefix[5][0]="102"; prefix[5][1]=context.getString(R.string.kst); prefix[5][2]="19"; prefix[5][3]="0";
		
	    String[] result = new String[3];
	    result[0]="";
	    result[1]="";
	    result[2]="";
	    
		String code=barcode.trim();
		if (code.length()<3){
			return result;
		}
		for(int i=0;i<6;i++){
			if(prefix[i][0].equals(code.substring(0, 3))){
				//Предположим, что этот номер
				if (code.length()==Integer.parseInt(prefix[i][2])){
					// For length 20, characters 3..11 follow the description; the last 8 become
					// the number with "0000" appended, e.g. ...12345678 gives "123456780000".
					result[0]=prefix[i][1]+code.substring(3, Integer.parseInt(prefix[i][2])-8);
					result[1]=code.substring(Integer.parseInt(prefix[i][2])-8, Integer.parseInt(prefix[i][2]))+"0000";
					result[2]=prefix[i][3];
				}
			}
		}
		return result;
	}
	
    @SuppressLint("DefaultLocale") public String dataToNMEA0183(Location location, int visibleSats){
    	String lastGPS="$GPRMC,";
    	// Time and date are written in UTC, as the sentence requires.
    	Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	utc.setTimeInMillis(location.getTime());
    	lastGPS=lastGPS+String.format("%tH", utc)
    				   +String.format("%tM", utc)
    				   +String.format("%tS", utc)+",";
        // Status is "A" only when visibleSats equals exactly 2; any other value gives "V".
        if(visibleSats==2){
        	lastGPS=lastGPS+"A,";
        }
        else{
        	lastGPS=lastGPS+"V,";
        }
        // The sign is stripped here and written later as N/S; two degree digits are followed by
        // the minutes as mm.mmmm, e.g. 55.7512 gives "5545.0720".
        long latitude = Math.round(Math.abs(location.getLatitude())*600000); // in 1/10000 minute
        lastGPS=lastGPS+String.format(Locale.US, "%02d%07.4f,", latitude/600000, (latitude%600000)/10000.0);
        
        if (location.getLatitude()>=0){
        	lastGPS=lastGPS+"N,";
        }
        else{
        	lastGPS=lastGPS+"S,";
        }
        long longitude = Math.round(Math.abs(location.getLongitude())*600000);
        // Longitude uses three degree digits, e.g. 37.6 gives "03736.0000".
        lastGPS=lastGPS+String.format(Locale.US, "%03d%07.4f,", longitude/600000, (longitude%600000)/10000.0);
        if (location.getLongitude()>=0){
        	lastGPS=lastGPS+"E,";
        }
        else{
        	lastGPS=lastGPS+"W,";
        }
        // Speed and course are always written as 000.0.
        lastGPS=lastGPS+"000.0,000.0,";
        // Date goes in day-month-year order with two digits each.
        lastGPS=lastGPS+String.format("%td", utc)+
        				String.format("%tm", utc)+
        				String.format("%ty", utc)+",,";
        // The checksum is the XOR of every character between "$" and "*", in two hex digits.
        int sum=0;
        for(int i=1;i<lastGPS.length();i++){
        	sum=sum^lastGPS.charAt(i);
        }
        lastGPS=lastGPS+String.format("*%02X\r\n", sum);
    	return lastGPS;
    }
}
