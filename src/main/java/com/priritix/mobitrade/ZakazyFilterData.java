/*
 * Holds one day's summary row for the order filter list: a date in seconds, a background code
 * where 2 marks the selected day, and counts of documents by state.
 */
package com.priritix.mobitrade;

public class ZakazyFilterData {
	int day; // порядковый код дня
	long date;
	int background;
	int doctotal;
	int docdraft;
	int doctosend;
	int docaccepted;
	int doctodeliv;
	int docdelived;
	int docreturn;
	int docdeleted;

	ZakazyFilterData(int sday, long sdate, int sbackground, int scount,
			int sdocdraft, int sdoctosend, int sdocaccepted, int sdocodeliverd,
			int sdocdeliverd, int sdocnotdeliverd, int sdocdeleted) {
		day = sday;
		date = sdate;
		background = sbackground;
		doctotal = scount;
		docdraft = sdocdraft;
		doctosend = sdoctosend;
		docaccepted = sdocaccepted;
		doctodeliv = sdocodeliverd;
		docdelived = sdocdeliverd;
		docreturn = sdocnotdeliverd;
		docdeleted = sdocdeleted;
	}
}
