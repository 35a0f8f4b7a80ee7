/*
 * Holds one order row for the order list as package-visible fields copied by a single constructor.
 * ZakazyCatalogAdapter reads many of these fields and overwrites statzakaza while drawing, so that
 * field holds display text rather than a fixed value.
 */
package com.priritix.mobitrade;

public class ZakazyListData {
	int backgr;
	String retailname;
	String retailcode;
	double summazakaza;
	String infozakaza;
	/**
	 * Replaced by the adapter when szakaza is 0 to 5 or delivstatus is 1 or 2; otherwise its
	 * constructor value is kept and may have text appended.
	 */
	String statzakaza;
	String kodzakaza;
	int idzakaza;
	int szakaza;
	int tszakaza;
	long datazakaza;
	long vremyazakaza;
	int cons;
	int schetfaktura;
	int promozakaz;
	String promoname;
	int checked;
	String sdnom;
	/**
	 * A boxed Double, unlike summazakaza, so it can hold null; the same holds for cashdsum.
	 */
	Double sdsum;
	int sdcons;
	int sdstatus;
	int sdbacktype;
	String cashdnom;
	Double cashdsum;
	int sdcashdstatus;
	int delivstatus;
	long delivdate;
	double summaskidki;
	double summabezskidki;
	String geogps;
	int outofroute;

	/**
	 * Arguments are stored in order. sckidki and snkidki go to
	 * summaskidki and summabezskidki. The adapter reads infozakaza with length() and uses szakaza,
	 * delivstatus and tszakaza to pick the colour.
	 */
	ZakazyListData(int sbackgr, String sretailname, String sretailcode,
			double ssummazakaza, String sinfozakaza,
			String sstatzakaza, String skodzakaza, int sidzakaza, int sszakaza,
			int stszakaza, long sdatazakaza, long svremyazakaza, int scons,
			int sschetfaktura, int spromozakaz, String spromoname, int checked,
			String snomsd, Double ssumsd, int sconssd, int sstatussd, int sbacktype, String cashdnom,
			Double cashdsum, int scashdstatus, int sdelivstatus, double sckidki,
			double snkidki, long sdelivdate, String sgeogps, int soutofroute) {
		backgr = sbackgr;
		retailname = sretailname;
		retailcode = sretailcode;
		summazakaza = ssummazakaza;
		infozakaza = sinfozakaza;
		statzakaza = sstatzakaza;
		kodzakaza = skodzakaza;
		idzakaza = sidzakaza;
		szakaza = sszakaza;
		tszakaza = stszakaza;
		datazakaza = sdatazakaza;
		vremyazakaza = svremyazakaza;
		cons = scons;
		schetfaktura = sschetfaktura;
		promozakaz = spromozakaz;
		promoname = spromoname;
		// this. is required wherever a parameter shares the field's name, here and for cashdnom
		// and cashdsum; without it the field would stay unset.
		this.checked = checked;
		sdnom = snomsd;
		sdsum = ssumsd;
		sdcons = sconssd;
		sdstatus = sstatussd;
		sdbacktype = sbacktype;
		this.cashdnom = cashdnom;
		this.cashdsum = cashdsum;
		sdcashdstatus = scashdstatus;
		delivstatus = sdelivstatus;
		delivdate = sdelivdate;
		summaskidki = sckidki;
		summabezskidki = snkidki;
		geogps = sgeogps;
		outofroute = soutofroute;
	}
}
