/*
 * Holds one order's values as package-visible mutable fields. A single constructor copies each
 * argument into its field one to one, and the type has no other behaviour, so callers read and
 * change the fields directly.
 */
package com.priritix.mobitrade;

public class ZakazData {
	int backgr;
	int idzakaza;
	int modify;
	String retailcode;
	String retailname;
	String pricecode;
	String pricename;
	String tercode;
	String nomerzakaza;
	long datazakaza;
	String geogps;
	String geowifi;
	String geogsm;

	String promocode;
	String promoname;
	String osnzakaz;
	long datein;
	long dateout;
	String skladcode;
	double summazakaza;
	double kolzakaza;
	boolean dostupnostConsignacii;
	int cons;
	int schetfactura;
	int merch;
	int photo;
	int promozakaz;
	int status;
	int targstatus;
	int allowdiscount;
	String comment;

	/**
	 * Arguments are stored in order, without checks.
	 */
	ZakazData(int mbackgr, int sidzakaza, int mmodify, String sretailcode,
			String sretailname, String sprice, String sprice_ru,
			String sterritory, String snumber, long sdate, String sgeogps,
			String sgeowifi, String sgeogsm, String spromocode, String spromoname,
			String sosnzakaz, long sdatein, long sdateout, String ssklad, double ssumma,
			double skol, boolean dostupnostConsignacii, int scons, int scshetfactura, int mmerch, int mphoto,
			int mpromozakaz, int sstatus, int stargstatus, int sallowdiscount,
			String scomment) {
		backgr = mbackgr;
		idzakaza = sidzakaza;
		modify = mmodify;
		retailcode = sretailcode;
		retailname = sretailname;
		// Parameter names differ from field names here: sprice feeds pricecode and sprice_ru feeds
		// pricename, sterritory feeds tercode and snumber feeds nomerzakaza.
		pricecode = sprice;
		pricename = sprice_ru;
		tercode = sterritory;
		nomerzakaza = snumber;
		datazakaza = sdate;
		geogps = sgeogps;
		geowifi = sgeowifi;
		geogsm = sgeogsm;
		promocode = spromocode;
		promoname = spromoname;
		osnzakaz = sosnzakaz;
		datein = sdatein;
		dateout = sdateout;
		skladcode = ssklad;
		summazakaza = ssumma;
		kolzakaza = skol;
		// this. is required because the parameter shadows the field; a bare assignment would copy
		// the parameter onto itself and leave the field false.
		this.dostupnostConsignacii = dostupnostConsignacii;
		cons = scons;
		schetfactura = scshetfactura;
		merch = mmerch;
		photo = mphoto;
		promozakaz = mpromozakaz;
		status = sstatus;
		targstatus = stargstatus;
		allowdiscount = sallowdiscount;
		comment = scomment;
	}


}
