package com.priritix.mobitrade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import java.util.Date;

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
    	lastGPS=lastGPS+String.format("%tH", new Date(location.getTime()))
    				   +String.format("%tM", new Date(location.getTime()))
    				   +String.format("%tS", new Date(location.getTime()))+",";
        // Status is "A" only when visibleSats equals exactly 2; any other value gives "V".
        if(visibleSats==2){
        	lastGPS=lastGPS+"A,";
        }
        else{
        	lastGPS=lastGPS+"V,";
        }
        // The sign is stripped here and written later as N/S; degrees are padded to two digits,
        // then the first two fraction digits and a dot follow, e.g. 55.7512 gives "5575.12".
        String latitude = String.valueOf(location.getLatitude()).replace("-","");
        String latDegrees="00"+latitude.substring(0, latitude.indexOf("."));
        latDegrees=latDegrees.substring(latDegrees.length()-2, latDegrees.length());
        String latFraction=latitude.substring(latitude.indexOf(".")+1, latitude.length());
        if(latFraction.length()<=2){
        	lastGPS=lastGPS+latDegrees+latFraction+",";
        }
        else{
        	lastGPS=lastGPS+latDegrees+latFraction.substring(0, 2)+".";
        	lastGPS=lastGPS+latFraction.substring(2, latFraction.length())+",";
        }
        
        if (location.getLatitude()>=0){
        	lastGPS=lastGPS+"N,";
        }
        else{
        	lastGPS=lastGPS+"S,";
        }
        String longitude = String.valueOf(location.getLongitude()).replace("-","");
        // Longitude uses three degree digits, e.g. 37.6 gives "0376".
        String lonDegrees="000"+longitude.substring(0, longitude.indexOf("."));
        lonDegrees=lonDegrees.substring(lonDegrees.length()-3, lonDegrees.length());
        String lonFraction=longitude.substring(longitude.indexOf(".")+1, longitude.length());
        if(lonFraction.length()<=2){
        	lastGPS=lastGPS+lonDegrees+lonFraction+",";
        }
        else{
        	lastGPS=lastGPS+lonDegrees+lonFraction.substring(0, 2)+".";
        	lastGPS=lastGPS+lonFraction.substring(2, lonFraction.length())+",";
        }
        if (location.getLongitude()>=0){
        	lastGPS=lastGPS+"E,";
        }
        else{
        	lastGPS=lastGPS+"W,";
        }
        // Speed/course is always written as 000.0.
        lastGPS=lastGPS+"000.0,";
        // Date goes in day-month-year order with two digits each.
        lastGPS=lastGPS+String.format("%td", new Date(location.getTime()))+
        				String.format("%tm", new Date(location.getTime()))+
        				String.format("%ty", new Date(location.getTime()))+",,*1\n\r";
    	return lastGPS;
    }
}
