/*
 * Exposes one SQLite database, mobiDB, through content URIs under a single authority, so other
 * parts of the app read and change its tables by path rather than by table name. A static
 * UriMatcher turns each path, with or without a trailing numeric id, into an integer code, and
 * getType, query, insert, update and delete each switch on that code to pick a table or a prebuilt
 * SQL statement. query assembles complete SELECT text inside the selection string and runs it with
 * rawQuery, so for many paths the caller's selection is a raw WHERE fragment and the projection
 * argument plays no part. The inner helper builds the schema from a list returned by MTUtils and
 * applies per-version schema steps on upgrade, and the database is opened on each operation
 * through that helper and kept in the shared db field.
 */
package com.priritix.mobitrade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class mtContentProvider extends ContentProvider{
	final String LOG_TAG = "mtLog";

	/**
	 * Match codes come in pairs: an odd value for the collection path and the next even value for
	 * the same path followed by a numeric id. Every CRUD method and getType switch on these
	 * values, so a new pair also needs its own addURI lines in the static block below and a case
	 * in each method that should accept it; a code with no case there reaches that method's
	 * default branch.
	 */
	static final int territory01 = 1;
	static final int territory01_ID = 2;
	static final int documents02 = 3;
	static final int documents02_ID = 4;
	static final int doccontents03 = 5;
	static final int doccontents03_ID = 6;
	static final int retail04 = 7;
	static final int retail04_ID = 8;
	static final int nomgroup05 = 9;
	static final int nomgroup05_ID = 10;
	static final int nomenclature06 = 11;
	static final int nomenclature06_ID = 12;
	static final int specprice07 = 13; //спец.цены
	static final int specprice07_ID = 14;
	static final int pricelist08 = 15; //прайслисты
	static final int pricelist08_ID = 16;
	static final int worktable09 = 17; //рабочий стол
	static final int worktable09_ID = 18;
	static final int spiskons10 = 19; //список консультантов
	static final int spiskons10_ID = 20;
	static final int promoakcii11 = 21; //промо акции
	static final int promoakcii11_ID = 22;
	static final int price12 = 23;
	static final int price12_ID = 24;
	static final int sklad13 = 25;
	static final int sklad13_ID = 26;
	static final int plan14 = 27;
	static final int plan14_ID = 28;
	static final int debts15 = 29; //дебиторка
	static final int debts15_ID = 30;
	static final int kontragent16 = 31;
	static final int kontragent16_ID = 32;
	static final int confirm17 = 33;
	static final int confirm17_ID = 34;
	static final int ostatki18 = 35;
	static final int ostatki18_ID = 36;
	static final int chretails19 = 37;
	static final int chretails19_ID = 38;
	static final int chnomenclature20 = 39;
	static final int chnomenclature20_ID = 40;
	static final int chnomparent21 = 41;
	static final int chnomparent21_ID = 42;
	static final int notakcpr22 = 43;
	static final int notakcpr22_ID = 44;
	static final int plans23 = 45;
	static final int plans23_ID = 46;
	/**
	 * The rawquery paths name no table: query runs the caller's selection string itself as SQL.
	 * The _ID code is registered and has a MIME type in getType, but query, insert, update and
	 * delete have no case for it, so they throw IllegalArgumentException for rawquery/5.
	 */
	static final int rawquery24 = 47;
	static final int rawquery24_ID = 48;
	static final int retailmar25 = 49;
	static final int retailmar25_ID = 50;
	static final int specdate26 = 51;
	static final int specdate26_ID = 52;
	static final int stocks27 = 53;
	static final int stocks27_ID = 54;
	static final int reserv28 = 55;
	static final int reserv28_ID = 56;
	static final int pko29 = 57;
	static final int pko29_ID = 58;
	static final int saledocs30 = 59;
	static final int saledocs30_ID = 60;
	static final int geo31 = 61;
	static final int geo31_ID = 62;
	static final int reptask32 = 63;
	static final int reptask32_ID = 64;
	static final int users33 = 65;
	static final int users33_ID = 66;
	static final int kassy34 = 67;
	static final int kassy34_ID = 68;
	static final int log35 = 69;
	static final int log35_ID = 70;
	static final int imess36 = 71;
	static final int imess36_ID = 72;
	static final int retails37 = 73;
	static final int retails37_ID = 74;
	static final int system38 = 75;
	static final int system38_ID = 76;
	static final int vcln39 = 77;
	static final int vcln39_ID = 78;
	static final int akciigoods40 = 79;
	static final int akciigoods40_ID = 80;
	static final int targets41 = 81;
	static final int targets41_ID = 82;


	
	// uri
	static final String AUTHORITY = "com.provider.mobitrade";

	
    // Общий Uri
    public static final Uri CONTENT_URI1 = Uri.parse("content://" + AUTHORITY + "/territory");
    public static final Uri CONTENT_URI2 = Uri.parse("content://" + AUTHORITY + "/documents");
    public static final Uri CONTENT_URI3 = Uri.parse("content://" + AUTHORITY + "/doccontents");
    public static final Uri CONTENT_URI4 = Uri.parse("content://" + AUTHORITY + "/retail");
    public static final Uri CONTENT_URI5 = Uri.parse("content://" + AUTHORITY + "/nomgroup");
    public static final Uri CONTENT_URI6 = Uri.parse("content://" + AUTHORITY + "/nomenclature");
    public static final Uri CONTENT_URI7 = Uri.parse("content://" + AUTHORITY + "/specprice");
    public static final Uri CONTENT_URI8 = Uri.parse("content://" + AUTHORITY + "/pricelist");
    public static final Uri CONTENT_URI9 = Uri.parse("content://" + AUTHORITY + "/worktable");
    public static final Uri CONTENT_URI10 = Uri.parse("content://" + AUTHORITY + "/spiskons");
    public static final Uri CONTENT_URI11 = Uri.parse("content://" + AUTHORITY + "/promoakcii");
    public static final Uri CONTENT_URI12 = Uri.parse("content://" + AUTHORITY + "/price");
    public static final Uri CONTENT_URI13 = Uri.parse("content://" + AUTHORITY + "/sklad");
    public static final Uri CONTENT_URI14 = Uri.parse("content://" + AUTHORITY + "/plan");
    public static final Uri CONTENT_URI15 = Uri.parse("content://" + AUTHORITY + "/debts");
    public static final Uri CONTENT_URI16 = Uri.parse("content://" + AUTHORITY + "/kontragent");
    public static final Uri CONTENT_URI17 = Uri.parse("content://" + AUTHORITY + "/confirm");
    public static final Uri CONTENT_URI18 = Uri.parse("content://" + AUTHORITY + "/ostatki");
    public static final Uri CONTENT_URI19 = Uri.parse("content://" + AUTHORITY + "/chretails");
    public static final Uri CONTENT_URI20 = Uri.parse("content://" + AUTHORITY + "/chnomenclature");
    public static final Uri CONTENT_URI21 = Uri.parse("content://" + AUTHORITY + "/chnomparent");
    public static final Uri CONTENT_URI22 = Uri.parse("content://" + AUTHORITY + "/notakcpr");
    public static final Uri CONTENT_URI23 = Uri.parse("content://" + AUTHORITY + "/plans");
    public static final Uri CONTENT_URI24 = Uri.parse("content://" + AUTHORITY + "/rawquery");
    public static final Uri CONTENT_URI25 = Uri.parse("content://" + AUTHORITY + "/retailmar");
    public static final Uri CONTENT_URI26 = Uri.parse("content://" + AUTHORITY + "/specdate");
    public static final Uri CONTENT_URI27 = Uri.parse("content://" + AUTHORITY + "/stocks");
    public static final Uri CONTENT_URI28 = Uri.parse("content://" + AUTHORITY + "/reserv");
    public static final Uri CONTENT_URI29 = Uri.parse("content://" + AUTHORITY + "/pko");
    public static final Uri CONTENT_URI30 = Uri.parse("content://" + AUTHORITY + "/saledocs");
    public static final Uri CONTENT_URI31 = Uri.parse("content://" + AUTHORITY + "/geo");
    public static final Uri CONTENT_URI32 = Uri.parse("content://" + AUTHORITY + "/reptask");
    public static final Uri CONTENT_URI33 = Uri.parse("content://" + AUTHORITY + "/users");
    public static final Uri CONTENT_URI34 = Uri.parse("content://" + AUTHORITY + "/kassy");
    public static final Uri CONTENT_URI35 = Uri.parse("content://" + AUTHORITY + "/log");
    public static final Uri CONTENT_URI36 = Uri.parse("content://" + AUTHORITY + "/imess");
    public static final Uri CONTENT_URI37 = Uri.parse("content://" + AUTHORITY + "/system");
    public static final Uri CONTENT_URI38 = Uri.parse("content://" + AUTHORITY + "/vcln");

    // Типы данных

    // набор строк
    static final String CONTENT_TYPE1 = "vnd.android.cursor.dir/territory";
    /**
     * Directory MIME types, returned by getType when a URI matched a collection path with no id;
     * the numeric suffix here matches the match-code pair, so CONTENT_TYPE37 belongs to retails
     * and CONTENT_TYPE38 to system.
     */
    static final String CONTENT_TYPE2 = "vnd.android.cursor.dir/documents";
    static final String CONTENT_TYPE3 = "vnd.android.cursor.dir/doccontents";
    static final String CONTENT_TYPE4 = "vnd.android.cursor.dir/retail";
    static final String CONTENT_TYPE5 = "vnd.android.cursor.dir/nomgroup";
    static final String CONTENT_TYPE6 = "vnd.android.cursor.dir/nomenclature";
    static final String CONTENT_TYPE7 = "vnd.android.cursor.dir/specprice";
    static final String CONTENT_TYPE8 = "vnd.android.cursor.dir/pricelist";
    static final String CONTENT_TYPE9 = "vnd.android.cursor.dir/worktable";
    static final String CONTENT_TYPE10 = "vnd.android.cursor.dir/spiskons";
    static final String CONTENT_TYPE11 = "vnd.android.cursor.dir/promoakcii";
    static final String CONTENT_TYPE12 = "vnd.android.cursor.dir/price";
    static final String CONTENT_TYPE13 = "vnd.android.cursor.dir/sklad";
    static final String CONTENT_TYPE14 = "vnd.android.cursor.dir/plan";
    static final String CONTENT_TYPE15 = "vnd.android.cursor.dir/debts";
    static final String CONTENT_TYPE16 = "vnd.android.cursor.dir/kontragent";
    static final String CONTENT_TYPE17 = "vnd.android.cursor.dir/confirm";
    static final String CONTENT_TYPE18 = "vnd.android.cursor.dir/ostatki";
    static final String CONTENT_TYPE19 = "vnd.android.cursor.dir/chretails";
    static final String CONTENT_TYPE20 = "vnd.android.cursor.dir/chnomenclature";
    static final String CONTENT_TYPE21 = "vnd.android.cursor.dir/chnomparent";
    static final String CONTENT_TYPE22 = "vnd.android.cursor.dir/notakcpr";
    static final String CONTENT_TYPE23 = "vnd.android.cursor.dir/plans";
    static final String CONTENT_TYPE24 = "vnd.android.cursor.dir/rawquery";
    static final String CONTENT_TYPE25 = "vnd.android.cursor.dir/retailmar";
    static final String CONTENT_TYPE26 = "vnd.android.cursor.dir/specdate";
    static final String CONTENT_TYPE27 = "vnd.android.cursor.dir/stocks";
    static final String CONTENT_TYPE28 = "vnd.android.cursor.dir/reserv";
    static final String CONTENT_TYPE29 = "vnd.android.cursor.dir/pko";
    static final String CONTENT_TYPE30 = "vnd.android.cursor.dir/saledocs";
    static final String CONTENT_TYPE31 = "vnd.android.cursor.dir/geo";
    static final String CONTENT_TYPE32 = "vnd.android.cursor.dir/reptask";
    static final String CONTENT_TYPE33 = "vnd.android.cursor.dir/users";
    static final String CONTENT_TYPE34 = "vnd.android.cursor.dir/kassy";
    static final String CONTENT_TYPE35 = "vnd.android.cursor.dir/log";
    static final String CONTENT_TYPE36 = "vnd.android.cursor.dir/imess";
    static final String CONTENT_TYPE37 = "vnd.android.cursor.dir/retails";
    static final String CONTENT_TYPE38 = "vnd.android.cursor.dir/system";
    static final String CONTENT_TYPE39 = "vnd.android.cursor.dir/vcln";
    static final String CONTENT_TYPE40 = "vnd.android.cursor.dir/akciigoods";
    static final String CONTENT_TYPE41 = "vnd.android.cursor.dir/targets";

    // строка
    static final String CONTENT_ITEM_TYPE1 = "vnd.android.cursor.item/territiry";
    /**
     * Single-row MIME types, returned by getType for the path/# form of each collection; the
     * suffix numbering lines up with CONTENT_TYPE above.
     */
    static final String CONTENT_ITEM_TYPE2 = "vnd.android.cursor.item/documents";
    static final String CONTENT_ITEM_TYPE3 = "vnd.android.cursor.item/doccontents";
    static final String CONTENT_ITEM_TYPE4 = "vnd.android.cursor.item/retail";
    static final String CONTENT_ITEM_TYPE5 = "vnd.android.cursor.item/nomgroup";
    static final String CONTENT_ITEM_TYPE6 = "vnd.android.cursor.item/nomenclature";
    static final String CONTENT_ITEM_TYPE7 = "vnd.android.cursor.item/specprice";
    static final String CONTENT_ITEM_TYPE8 = "vnd.android.cursor.item/pricelist";
    static final String CONTENT_ITEM_TYPE9 = "vnd.android.cursor.item/worktable";
    static final String CONTENT_ITEM_TYPE10 = "vnd.android.cursor.item/spiskons";
    static final String CONTENT_ITEM_TYPE11 = "vnd.android.cursor.item/promoakcii";
    static final String CONTENT_ITEM_TYPE12 = "vnd.android.cursor.item/price";
    static final String CONTENT_ITEM_TYPE13 = "vnd.android.cursor.item/sklad";
    static final String CONTENT_ITEM_TYPE14 = "vnd.android.cursor.item/plan";
    static final String CONTENT_ITEM_TYPE15 = "vnd.android.cursor.item/debts";
    static final String CONTENT_ITEM_TYPE16 = "vnd.android.cursor.item/kontragent";
    static final String CONTENT_ITEM_TYPE17 = "vnd.android.cursor.item/confirm";
    static final String CONTENT_ITEM_TYPE18 = "vnd.android.cursor.item/ostatki";
    static final String CONTENT_ITEM_TYPE19 = "vnd.android.cursor.item/chretails";
    static final String CONTENT_ITEM_TYPE20 = "vnd.android.cursor.item/chnomenclature";
    static final String CONTENT_ITEM_TYPE21 = "vnd.android.cursor.item/chnomparent";
    static final String CONTENT_ITEM_TYPE22 = "vnd.android.cursor.item/notakcpr";
    static final String CONTENT_ITEM_TYPE23 = "vnd.android.cursor.item/plans";
    static final String CONTENT_ITEM_TYPE24 = "vnd.android.cursor.item/rawquery";
    static final String CONTENT_ITEM_TYPE25 = "vnd.android.cursor.item/retailmar";
    static final String CONTENT_ITEM_TYPE26 = "vnd.android.cursor.item/specdate";
    static final String CONTENT_ITEM_TYPE27 = "vnd.android.cursor.item/stocks";
    static final String CONTENT_ITEM_TYPE28 = "vnd.android.cursor.item/reserv";
    static final String CONTENT_ITEM_TYPE29 = "vnd.android.cursor.item/pko";
    static final String CONTENT_ITEM_TYPE30 = "vnd.android.cursor.item/saledocs";
    static final String CONTENT_ITEM_TYPE31 = "vnd.android.cursor.item/geo";
    static final String CONTENT_ITEM_TYPE32 = "vnd.android.cursor.item/reptask";
    static final String CONTENT_ITEM_TYPE33 = "vnd.android.cursor.item/users";
    static final String CONTENT_ITEM_TYPE34 = "vnd.android.cursor.item/kassy";
    static final String CONTENT_ITEM_TYPE35 = "vnd.android.cursor.item/log";
    static final String CONTENT_ITEM_TYPE36 = "vnd.android.cursor.item/imess";
    static final String CONTENT_ITEM_TYPE37 = "vnd.android.cursor.item/retails";
    static final String CONTENT_ITEM_TYPE38 = "vnd.android.cursor.item/system";
    static final String CONTENT_ITEM_TYPE39 = "vnd.android.cursor.item/vcln";
    static final String CONTENT_ITEM_TYPE40 = "vnd.android.cursor.item/akciigoods";
    static final String CONTENT_ITEM_TYPE41 = "vnd.android.cursor.item/targets";

    /**
     * Shared by all instances and filled once when the class loads; match() returns one of the
     * codes above or UriMatcher.NO_MATCH, which no switch in this class handles, so NO_MATCH
     * always ends in a default branch.
     */
    private static final UriMatcher uriMatcher;
    static {
        // The '#' wildcard accepts only a numeric segment, so documents/12 yields documents02_ID
        // while documents/abc yields NO_MATCH. Each path must be registered under AUTHORITY
        // exactly as spelled in the other methods' switches.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "territory", territory01);
        uriMatcher.addURI(AUTHORITY, "territory/#", territory01_ID);
        uriMatcher.addURI(AUTHORITY, "documents", documents02);
        uriMatcher.addURI(AUTHORITY, "documents/#", documents02_ID);
        uriMatcher.addURI(AUTHORITY, "doccontents", doccontents03);
        uriMatcher.addURI(AUTHORITY, "doccontents/#", doccontents03_ID);
        uriMatcher.addURI(AUTHORITY, "retail", retail04);
        uriMatcher.addURI(AUTHORITY, "retail/#", retail04_ID);
        uriMatcher.addURI(AUTHORITY, "nomgroup", nomgroup05);
        uriMatcher.addURI(AUTHORITY, "nomgroup/#", nomgroup05_ID);
        uriMatcher.addURI(AUTHORITY, "nomenclature", nomenclature06);
        uriMatcher.addURI(AUTHORITY, "nomenclature/#", nomenclature06_ID);
        uriMatcher.addURI(AUTHORITY, "specprice", specprice07);
        uriMatcher.addURI(AUTHORITY, "specprice/#", specprice07_ID);
        uriMatcher.addURI(AUTHORITY, "pricelist", pricelist08);
        uriMatcher.addURI(AUTHORITY, "pricelist/#", pricelist08_ID);
        uriMatcher.addURI(AUTHORITY, "worktable", worktable09);
        uriMatcher.addURI(AUTHORITY, "worktable/#", worktable09_ID);
        uriMatcher.addURI(AUTHORITY, "spiskons", spiskons10);
        uriMatcher.addURI(AUTHORITY, "spiskons/#", spiskons10_ID);
        uriMatcher.addURI(AUTHORITY, "promoakcii", promoakcii11);
        uriMatcher.addURI(AUTHORITY, "promoakcii/#", promoakcii11_ID);
        uriMatcher.addURI(AUTHORITY, "price", price12);
        uriMatcher.addURI(AUTHORITY, "price/#", price12_ID);
        uriMatcher.addURI(AUTHORITY, "sklad", sklad13);
        uriMatcher.addURI(AUTHORITY, "sklad/#", sklad13_ID);
        uriMatcher.addURI(AUTHORITY, "plan", plan14);
        uriMatcher.addURI(AUTHORITY, "plan/#", plan14_ID);
        uriMatcher.addURI(AUTHORITY, "debts", debts15);
        uriMatcher.addURI(AUTHORITY, "debts/#", debts15_ID);
        uriMatcher.addURI(AUTHORITY, "kontragent", kontragent16);
        uriMatcher.addURI(AUTHORITY, "kontragent/#", kontragent16_ID);
        uriMatcher.addURI(AUTHORITY, "confirm", confirm17);
        uriMatcher.addURI(AUTHORITY, "confirm/#", confirm17_ID);
        uriMatcher.addURI(AUTHORITY, "ostatki", ostatki18);
        uriMatcher.addURI(AUTHORITY, "ostatki/#", ostatki18_ID);
        uriMatcher.addURI(AUTHORITY, "chretails", chretails19);
        uriMatcher.addURI(AUTHORITY, "chretails/#", chretails19_ID);
        uriMatcher.addURI(AUTHORITY, "chnomenclature", chnomenclature20);
        uriMatcher.addURI(AUTHORITY, "chnomenclature/#", chnomenclature20_ID);
        uriMatcher.addURI(AUTHORITY, "chnomparent", chnomparent21);
        uriMatcher.addURI(AUTHORITY, "chnomparent/#", chnomparent21_ID);
        uriMatcher.addURI(AUTHORITY, "notakcpr", notakcpr22);
        uriMatcher.addURI(AUTHORITY, "notakcpr/#", notakcpr22_ID);
        uriMatcher.addURI(AUTHORITY, "plans", plans23);
        uriMatcher.addURI(AUTHORITY, "plans/#", plans23_ID);
        uriMatcher.addURI(AUTHORITY, "rawquery", rawquery24);
        uriMatcher.addURI(AUTHORITY, "rawquery/#", rawquery24_ID);
        uriMatcher.addURI(AUTHORITY, "retailmar", retailmar25);
        uriMatcher.addURI(AUTHORITY, "retailmar/#", retailmar25_ID);
        uriMatcher.addURI(AUTHORITY, "specdate", specdate26);
        uriMatcher.addURI(AUTHORITY, "specdate/#", specdate26_ID);
        uriMatcher.addURI(AUTHORITY, "stocks", stocks27);
        uriMatcher.addURI(AUTHORITY, "stocks/#", stocks27_ID);
        uriMatcher.addURI(AUTHORITY, "reserv", reserv28);
        uriMatcher.addURI(AUTHORITY, "reserv/#", reserv28_ID);
        uriMatcher.addURI(AUTHORITY, "pko", pko29);
        uriMatcher.addURI(AUTHORITY, "pko/#", pko29_ID);
        uriMatcher.addURI(AUTHORITY, "saledocs", saledocs30);
        uriMatcher.addURI(AUTHORITY, "saledocs/#", saledocs30_ID);
        uriMatcher.addURI(AUTHORITY, "geo", geo31);
        uriMatcher.addURI(AUTHORITY, "geo/#", geo31_ID);
        uriMatcher.addURI(AUTHORITY, "reptask", reptask32);
        uriMatcher.addURI(AUTHORITY, "reptask/#", reptask32_ID);
        uriMatcher.addURI(AUTHORITY, "users", users33);
        uriMatcher.addURI(AUTHORITY, "users/#", users33_ID);
        uriMatcher.addURI(AUTHORITY, "kassy", kassy34);
        uriMatcher.addURI(AUTHORITY, "kassy/#", kassy34_ID);
        uriMatcher.addURI(AUTHORITY, "log", log35);
        uriMatcher.addURI(AUTHORITY, "log/#", log35_ID);
        uriMatcher.addURI(AUTHORITY, "imess", imess36);
        uriMatcher.addURI(AUTHORITY, "imess/#", imess36_ID);
        uriMatcher.addURI(AUTHORITY, "retails", retails37);
        uriMatcher.addURI(AUTHORITY, "retails/#", retails37_ID);
        uriMatcher.addURI(AUTHORITY, "system", system38);
        uriMatcher.addURI(AUTHORITY, "system/#", system38_ID);
        uriMatcher.addURI(AUTHORITY, "vcln", vcln39);
        uriMatcher.addURI(AUTHORITY, "vcln/#", vcln39_ID);
        uriMatcher.addURI(AUTHORITY, "akciigoods", akciigoods40);
        uriMatcher.addURI(AUTHORITY, "akciigoods/#", akciigoods40_ID);
        uriMatcher.addURI(AUTHORITY, "targets", targets41);
        uriMatcher.addURI(AUTHORITY, "targets/#", targets41_ID);
    }

	@Override
	public String getType(Uri uri) {
		  // Maps the match code straight to a MIME constant: collection codes get the
		  // vnd.android.cursor.dir form and id codes the vnd.android.cursor.item form, for example
		  // retail/7 returns CONTENT_ITEM_TYPE4.
		  switch (uriMatcher.match(uri)) {
		  case territory01:
		        return CONTENT_TYPE1;
		  case territory01_ID:
		        return CONTENT_ITEM_TYPE1;
		  case documents02:
		        return CONTENT_TYPE2;
		  case documents02_ID:
		        return CONTENT_ITEM_TYPE2;		        
		  case doccontents03:
		        return CONTENT_TYPE3;
		  case doccontents03_ID:
		        return CONTENT_ITEM_TYPE3;
		  case retail04:
		        return CONTENT_TYPE4;
		  case retail04_ID:
		        return CONTENT_ITEM_TYPE4;		        
		  case nomgroup05:
		        return CONTENT_TYPE5;
		  case nomgroup05_ID:
		        return CONTENT_ITEM_TYPE5;
		  case nomenclature06:
		        return CONTENT_TYPE6;
		  case nomenclature06_ID:
		        return CONTENT_ITEM_TYPE6;		        
		  case specprice07:
		        return CONTENT_TYPE7;
		  case specprice07_ID:
		        return CONTENT_ITEM_TYPE7;
		  case pricelist08:
		        return CONTENT_TYPE8;
		  case pricelist08_ID:
		        return CONTENT_ITEM_TYPE8;		       
		  case worktable09:
		        return CONTENT_TYPE9;
		  case worktable09_ID:
		        return CONTENT_ITEM_TYPE9;
		  case spiskons10:
		        return CONTENT_TYPE10;
		  case spiskons10_ID:
		        return CONTENT_ITEM_TYPE10;
		  case promoakcii11:
		        return CONTENT_TYPE11;
		  case promoakcii11_ID:
		        return CONTENT_ITEM_TYPE11;
		  case price12:
		        return CONTENT_TYPE12;
		  case price12_ID:
		        return CONTENT_ITEM_TYPE12;
		  case sklad13:
		        return CONTENT_TYPE13;
		  case sklad13_ID:
		        return CONTENT_ITEM_TYPE13;
		  case plan14:
		        return CONTENT_TYPE14;
		  case plan14_ID:
		        return CONTENT_ITEM_TYPE14;
		  case debts15:
		        return CONTENT_TYPE15;
		  case debts15_ID:
		        return CONTENT_ITEM_TYPE15;
		  case kontragent16:
		        return CONTENT_TYPE16;
		  case kontragent16_ID:
		        return CONTENT_ITEM_TYPE16;		        
		  case confirm17:
		        return CONTENT_TYPE17;
		  case confirm17_ID:
		        return CONTENT_ITEM_TYPE17;
		  case ostatki18:
			    return CONTENT_TYPE18;
		  case ostatki18_ID:
			    return CONTENT_ITEM_TYPE18;
		  case chretails19:
				return CONTENT_TYPE19;
		  case chretails19_ID:
			    return CONTENT_ITEM_TYPE19;
		  case chnomenclature20:
				return CONTENT_TYPE20;
		  case chnomenclature20_ID:
			    return CONTENT_ITEM_TYPE20;
		  case chnomparent21:
				return CONTENT_TYPE21;
		  case chnomparent21_ID:
			    return CONTENT_ITEM_TYPE21;
		  case notakcpr22:
				return CONTENT_TYPE22;
		  case notakcpr22_ID:
			    return CONTENT_ITEM_TYPE22;
		  case plans23:
				return CONTENT_TYPE23;
		  case plans23_ID:
			    return CONTENT_ITEM_TYPE23;
		  case rawquery24:
				return CONTENT_TYPE24;
		  case rawquery24_ID:
			    return CONTENT_ITEM_TYPE24;
		  case retailmar25:
				return CONTENT_TYPE25;
		  case retailmar25_ID:
			    return CONTENT_ITEM_TYPE25;
		  case specdate26:
				return CONTENT_TYPE26;
		  case specdate26_ID:
			    return CONTENT_ITEM_TYPE26;
		  case stocks27:
				return CONTENT_TYPE27;
		  case stocks27_ID:
			    return CONTENT_ITEM_TYPE27;
		  case reserv28:
				return CONTENT_TYPE28;
		  case reserv28_ID:
			    return CONTENT_ITEM_TYPE28;
		  case pko29:
				return CONTENT_TYPE29;
		  case pko29_ID:
			    return CONTENT_ITEM_TYPE29;
		  case saledocs30:
				return CONTENT_TYPE30;
		  case saledocs30_ID:
			    return CONTENT_ITEM_TYPE30;
		  case geo31:
				return CONTENT_TYPE31;
		  case geo31_ID:
			    return CONTENT_ITEM_TYPE31;
		  case reptask32:
				return CONTENT_TYPE32;
		  case reptask32_ID:
			    return CONTENT_ITEM_TYPE32;
		  case users33:
				return CONTENT_TYPE33;
		  case users33_ID:
			    return CONTENT_ITEM_TYPE33;
		  case kassy34:
				return CONTENT_TYPE34;
		  case kassy34_ID:
			    return CONTENT_ITEM_TYPE34;
		  case log35:
				return CONTENT_TYPE35;
		  case log35_ID:
			    return CONTENT_ITEM_TYPE35;
		  case imess36:
				return CONTENT_TYPE36;
		  case imess36_ID:
			    return CONTENT_ITEM_TYPE36;
		  case retails37:
				return CONTENT_TYPE37;
		  case retails37_ID:
			    return CONTENT_ITEM_TYPE37;
		  case system38:
				return CONTENT_TYPE38;
		  case system38_ID:
			    return CONTENT_ITEM_TYPE38;
		  case vcln39:
				return CONTENT_TYPE39;
		  case vcln39_ID:
			    return CONTENT_ITEM_TYPE39;
		  case akciigoods40:
				return CONTENT_TYPE40;
		  case akciigoods40_ID:
			    return CONTENT_ITEM_TYPE40;
		  case targets41:
				return CONTENT_TYPE41;
		  case targets41_ID:
			    return CONTENT_ITEM_TYPE41;
		  }
		  // Reached for NO_MATCH, so an unknown path yields a null type instead of an exception,
		  // unlike the data methods which throw.
		  return null;
	}

	/**
	 * Created in onCreate and asked for a database at the start of each operation, which is when
	 * the schema is created or upgraded.
	 */
	DBHelper dbHelper;
	/**
	 * Reassigned by every query, insert, update and delete call, so it holds whichever handle the
	 * last call obtained.
	 */
	SQLiteDatabase db;
	
	/**
	 * Passed to the helper's constructor; changing it points the provider at a different database
	 * file that will be built from scratch by DBHelper.onCreate.
	 */
	final String DATABASE_NAME = "mobiDB";
	/**
	 * Raising this number makes the helper run onUpgrade with the stored version as oldVersion, so
	 * each new version needs its own matching if branch in onUpgrade.
	 */
	final int DATABASE_VERSION = 113;
	
	
	/**
	 * Deletes rows from the table chosen by the path and returns how many rows SQLite removed.
	 * Collection codes pass the caller's selection and arguments through unchanged; the id codes
	 * that are accepted append a test on the last path segment, and which column is tested depends
	 * on the path.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		  String table = null;
		  String id = null;
		  // Only the codes listed below are accepted; documents without an id, doccontents,
		  // retail, worktable, kontragent and several others fall into the default branch and
		  // throw.
		  switch (uriMatcher.match(uri)) {
		  case territory01:
			  table = "territory";
		    break;
		  // The documents path is stored in the vizits table, and the id is compared with its _id
		  // column.
		  case documents02_ID:
			  table = "vizits";
			  id = uri.getLastPathSegment();
			  // With no selection the id test stands alone; otherwise it is added with AND, so
			  // selection "status = 1" and documents/7 give "status = 1 AND _id = 7".
			  if (TextUtils.isEmpty(selection)) {
				  selection = "_id = " + id;
			  } else {
				  selection += " AND _id = " + id;
			  }
		    break;
		  case doccontents03:
			  table = "zakaz";
			    break;
		  // For doccontents the id is not a row id: it is compared with zakazcode, so
		  // doccontents/15 removes every zakaz row whose zakazcode is 15.
		  case doccontents03_ID:
			  table = "zakaz";
			  id = uri.getLastPathSegment();
			  if (TextUtils.isEmpty(selection)) {
				  selection = "zakazcode = " + id;
			  } else {
				  selection += " AND zakazcode = " + id;
			  }
			    break;
		  case nomgroup05:
			  table = "nomgroup";
		    break;
		  case nomenclature06:
			  table = "nomenclature";
		    break;
		  case specprice07:
			  table = "specprice";
		    break;
		  case pricelist08:
			  table = "pricelist";
		    break;
		  case spiskons10:
			  table = "spcons";
		    break;
		  case promoakcii11:
			  table = "akcii";
		    break;
		  case price12:
			  table = "price";
		    break;
		  case sklad13:
			  table = "stores";
		    break;
		  case plan14:
			  table = "plans";
		    break;
		  case debts15:
			  table = "debts";
		    break;
		  case confirm17:
			  table = "confirm";
		    break;
		  case ostatki18:
			  table = "ostatki";
		    break;
		  // Deleting through the stocks path clears rows of the ostatki table, the same table as
		  // the ostatki path, while insert routes stocks to reserv.
		  case stocks27:
			  table = "ostatki";
		    break;
		  case reserv28:
			  table = "reserv";
		    break;
		  // Like doccontents, the reserv id path deletes every reserv row carrying that zakazcode,
		  // not a single row by _id.
		  case reserv28_ID:
			  table = "reserv";
			  id = uri.getLastPathSegment();
			  if (TextUtils.isEmpty(selection)) {
				  selection = "zakazcode = " + id;
			  } else {
				  selection += " AND zakazcode = " + id;
			  }
		    break;
		  case reptask32:
			  table = "reptask";
		    break;
		  case geo31:
			  table = "geoinfo";
		    break;
		  // The geo id is compared with docid, so geo/40 removes all geoinfo rows tied to that
		  // document; query uses _id for the same path form.
		  case geo31_ID:
			  table = "geoinfo";
			  id = uri.getLastPathSegment();
			  if (TextUtils.isEmpty(selection)) {
				  selection = "docid = " + id;
			  } else {
				  selection += " AND docid = " + id;
			  }
			    break;
			  case pko29:
				  table = "pko";
			    break;
			  case retailmar25:
				  table = "retailmar";
				    break;
			  case specdate26:
				  table = "specdate";
				    break;
			  case saledocs30:
				  table = "saledocs";
				    break;
			  // Unlike doccontents and reserv, the saledocs id path targets a single row through
			  // its _id column.
			  case saledocs30_ID:
				  table = "saledocs";
				  id = uri.getLastPathSegment();
				  if (TextUtils.isEmpty(selection)) {
					  selection = "_id = " + id;
				  } else {
					  selection += " AND _id = " + id;
				  }
				    break;
			  case users33:
				  table = "users";
				    break;
			  case kassy34:
				  table = "kassy";
				    break;
			  case log35:
				  table = "log";
			    break;
			  case imess36:
				  table = "imess";
				    break;
			  case retails37:
				  table = "retails";
				    break;
			  case system38:
				  table = "system";
				    break;
			  case vcln39:
				  table = "vcln";
				    break;
			  case akciigoods40:
				  table = "akciigoods";
				    break;
			  case targets41:
				  table = "targets";
				    break;
		  // Any code without a case above lands here, including most id forms such as territory/3.
		  default:
		    throw new IllegalArgumentException("Wrong uri: " + uri);
		  }
		  // The database is opened only after the path has been accepted. SQLiteDatabase.delete
		  // with a null selection removes every row of the table and returns that count, so delete
		  // on territory with no selection empties it.
		  db = dbHelper.getWritableDatabase();
		  return db.delete(table, selection, selectionArgs);
	}

	/**
	 * Adds one row to the table chosen by the path and returns a URI naming that row. Only
	 * collection codes are accepted; any path ending in an id reaches the default branch.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Opened before the switch, so an unrecognised URI still opens the database before the
		// exception is thrown.
		db = dbHelper.getWritableDatabase();
	    String tname=null;
	    // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so a failed
	    // insert still returns a URI whose last segment is -1.
	    long rowID = 0;
	    switch (uriMatcher.match(uri)) {
	    case territory01:
	      tname = "territory";
            rowID = db.insert("territory", null, values);
	      break;
	    // tname is only the label placed in the returned URI and can differ from the table
	    // written: here the label is documents while the row goes into vizits.
	    case documents02:
	      tname = "documents";
		  rowID = db.insert("vizits", null, values);
	      break;
	    // Rows for doccontents go into zakaz, yet the returned label is documents, so the
	    // resulting URI names the documents path.
	    case doccontents03:
	      tname = "documents";
		  rowID = db.insert("zakaz", null, values);
	      break;
	    case nomgroup05:
	      tname = "nomgroup";
          rowID = db.insert("nomgroup", null, values);
	      break;
	    case nomenclature06:
	      tname = "nomenclature";
          rowID = db.insert("nomenclature", null, values);
	      break;
	    case specprice07:
	      tname = "specprice";
          rowID = db.insert("specprice", null, values);
	      break;
	    case pricelist08:
	      tname = "pricelist";
          rowID = db.insert("pricelist", null, values);
	      break;
	    case spiskons10:
	      tname = "spiskons";
        rowID = db.insert("spcons", null, values);
	      break;
	    case promoakcii11:
	      tname = "promoakcii";
          rowID = db.insert("akcii", null, values);
	      break;
	    case price12:
	      tname = "price";
          rowID = db.insert("price", null, values);
	      break;
	    case sklad13:
	      tname = "sklad";
          rowID = db.insert("stores", null, values);
	      break;
	    case plan14:
	      tname = "plan";
          rowID = db.insert("plans", null, values);
	      break;
	    case debts15:
	      tname = "debts";
	      rowID = db.insert("debts", null, values);
	      break;
	    // The kontragent path writes into the retails table, the same table as the retails path
	    // further down.
	    case kontragent16:
	      tname = "kontragent";
        rowID = db.insert("retails", null, values);
	      break;
	    case confirm17:
	      tname = "confirm";
	      rowID = db.insert("confirm", null, values);
	      break;
	    case ostatki18:
	      tname = "ostatki";
		  rowID = db.insert("ostatki", null, values);
	      break;
	    case retailmar25:
		  tname = "retailmar";
          rowID = db.insert("retailmar", null, values);
		  break;
	    case specdate26:
		  tname = "specdate";
          rowID = db.insert("specdate", null, values);
		  break;
	    // stocks has no statements of its own and falls through to the reserv case, so its rows go
	    // into reserv and the label is reserv.
	    case stocks27:
	    case reserv28:
		  tname = "reserv";
          rowID = db.insert("reserv", null, values);
		  break;
	    case pko29:
		  tname = "pko";
          rowID = db.insert("pko", null, values);
		  break;
	    case saledocs30:
		  tname = "saledocs";
          rowID = db.insert("saledocs", null, values);
		  break;      
	    case geo31:
		  tname = "geoinfo";
          rowID = db.insert("geoinfo", null, values);
		  break;
	    case reptask32:
		  tname = "reptask";
         rowID = db.insert("reptask", null, values);
		  break;
	    case users33:
		  tname = "users";
         rowID = db.insert("users", null, values);
		  break; 
	    case kassy34:
		  tname = "kassy";
         rowID = db.insert("kassy", null, values);
		  break;
	    case log35:
		  tname = "log";
         rowID = db.insert("log", null, values);
		  break;
	    case imess36:
		  tname = "imess";
         rowID = db.insert("imess", null, values);
		  break;
	    case retails37:
		  tname = "retails";
         rowID = db.insert("retails", null, values);
		  break;
	    case system38:
		  tname = "system";
         rowID = db.insert("system", null, values);
		  break;
	    case vcln39:
		  tname = "vcln";
         rowID = db.insert("vcln", null, values);
		  break;
	    case akciigoods40:
		  tname = "akciigoods";
         rowID = db.insert("akciigoods", null, values);
		  break;
	    case targets41:
		  tname = "targets";
         rowID = db.insert("targets", null, values);
		  break;
	    
	    default:
	      throw new IllegalArgumentException("Wrong uri: " + uri);
	    }
	    
	    // Built as authority, label and row id joined with slashes and no scheme; inserting into
	    // spiskons with row id 12 returns com.provider.mobitrade/spiskons/12.
	    return Uri.parse(AUTHORITY + "/"+tname+"/" + rowID);
	}

	/**
	 * Only builds the helper; no database file is touched here, so schema creation or upgrade
	 * happens on the first query, insert, update or delete.
	 */
	@Override
	public boolean onCreate() {
		
		 dbHelper = new DBHelper(getContext());
		 return true;
	}

	/**
	 * Returns a cursor over SQL text that each case builds inside the selection variable, then
	 * runs with rawQuery and the caller's selectionArgs. Simple table paths wrap the caller's
	 * selection as a WHERE clause and the sortOrder as ORDER BY; other paths use fixed joins with
	 * positional placeholders and ignore the caller's selection and sort. The projection is never
	 * read.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
	    // Common pattern: territory with selection "sid = ?" and sortOrder "name" becomes "SELECT
	    // * FROM territory WHERE sid = ? ORDER BY name", and with both empty it is just "SELECT *
	    // FROM territory".
	    switch (uriMatcher.match(uri)) {
	    case territory01: 
	    	if (!TextUtils.isEmpty(selection)) {	            
	            selection = "SELECT * FROM territory WHERE " + selection;
	        } else {
	            selection = "SELECT * FROM territory";
	        }
	        if (!TextUtils.isEmpty(sortOrder)) {
	            selection = selection + " ORDER BY " + sortOrder;
	        }
	      break;
	    // Lists visits with the retail name and the matching saledocs columns; both joins are
	    // outer, so a visit with no sale document or retail row still appears with those columns
	    // null. The caller's selection may refer to the vizits, sd and rtl aliases.
	    case documents02: 
	    	if (!TextUtils.isEmpty(selection)) {	            
	            selection = "SELECT rtl.name as retailname, vizits.*, sd.nomberdoc AS nomberdoc, sd.status AS sdstatus, sd.summadoc AS sdsummadoc, sd.cons AS sdcons, sd.backtype AS backtype FROM vizits left outer join saledocs as sd ON vizits.docid = sd.orderdoc left outer join retails as rtl ON vizits.retail=rtl.sid  WHERE  " + selection;
	        } else {
	        	selection = "SELECT rtl.name as retailname, vizits.*, sd.nomberdoc AS nomberdoc, sd.status AS sdstatus, sd.summadoc AS sdsummadoc, sd.cons AS sdcons, sd.backtype AS backtype FROM vizits left outer join saledocs as sd ON vizits.docid = sd.orderdoc left outer join retails as rtl ON vizits.retail=rtl.sid ";
	        };
	        if (!TextUtils.isEmpty(sortOrder)) {
	            selection = selection + " ORDER BY " + sortOrder;
	        };	        
	      break;
	      // The comma joins need a matching retails row and pricelist row, so a visit whose retail
	      // or price has no match returns an empty cursor. Caller selection and sortOrder are
	      // replaced, not combined.
	      case documents02_ID: 
	    	  selection = "SELECT vis.*, rts.name AS retailname, pls.name AS pricename FROM vizits AS vis, retails AS rts, pricelist AS pls WHERE vis._id = " + uri.getLastPathSegment() + " AND vis.retail = rts.sid AND vis.price = pls.sid";
		      break;
		      case doccontents03: 
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "SELECT * FROM zakaz " + " WHERE " + selection;
			        } else {
			            selection = "SELECT * FROM zakaz ";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
		      // Returns the zakaz rows whose zakazcode equals the id, each with name, parent and
		      // artikul from nomenclature; the inner join drops lines whose good has no
		      // nomenclature row.
		      case doccontents03_ID: 
		    	  selection = "SELECT ZAK.*, NOM.name as goodname, NOM.parent as parent, NOM.artikul as artikul FROM zakaz as ZAK inner join nomenclature as NOM on ZAK.good = NOM.sid WHERE ZAK.zakazcode = " + uri.getLastPathSegment();
			      break;
		      // Both paths run the same statement, which has six placeholders bound in this order:
		      // territory for debts, territory for spcons, territory for the retailmar count,
		      // territory and day for the second retailmar count, then the parent value. Groups
		      // sort first, then retails having a retailmar row for that day, then any retailmar
		      // row, then by name.
		      case retail04: //выборка торговых точек из retails
		      case retails37:
				  selection = "SELECT RTL.name as retailname,RTL.code as retailcode,RTL.addres as retailaddres, RTL.isgroup as retailgroups, RTL.hide, RTL.regnom, DBT.doc, DBT.maxdt, SPC.day, SPC.docum, CASE WHEN CNTITR.days is null THEN 0 ELSE 1 END AS itrdays, CASE WHEN CNTFST.days is null THEN 0 ELSE 1 END AS fstdays FROM retails as RTL left outer join (SELECT retail, COUNT(*) as doc, MIN(docdate) as maxdt FROM debts WHERE territory = ? GROUP BY retail) as DBT ON RTL.sid = DBT.retail left outer join (SELECT retail, day, docum FROM spcons WHERE territory = ?) as SPC ON RTL.sid = SPC.retail left outer join (SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? GROUP BY retail) as CNTITR ON RTL.sid = CNTITR.retail left outer join (SELECT retail, COUNT(*) as days FROM retailmar WHERE territory = ? AND day = ? GROUP BY retail) as CNTFST ON RTL.sid = CNTFST.retail WHERE parent = ? ORDER BY RTL.isgroup DESC,fstdays DESC,itrdays DESC, RTL.name";
			      break;
		      // Only the selection is wrapped here; sortOrder is not applied for nomgroup.
		      case nomgroup05: 
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "SELECT * FROM nomgroup WHERE " + selection;
			        } else {
			            selection = "SELECT * FROM nomgroup";
			        }
			      break;
		      case nomenclature06: 
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "SELECT * FROM nomenclature WHERE " + selection;
			        } else {
			        	selection = "SELECT * FROM nomenclature";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;

			      // Every row is joined to its pricelist by sp.price, so special prices without a
			      // pricelist row are dropped. The order by prioritet descending is always used
			      // and the caller's sortOrder is ignored.
			      case specprice07: 
			    	  //uri = com.provider.mobitrade/specprice
			        if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select sp.*,pl.name From specprice AS sp, pricelist AS pl Where sp.price = pl.sid AND " + selection;
			        } else {
			        	selection = "Select sp.*,pl.name From specprice AS sp, pricelist AS pl Where sp.price = pl.sid";
			        }
			        selection = selection + " ORDER BY sp.prioritet DESC";
					   break;
			      case pricelist08: //uri = com.provider.mobitrade/pricelist
			        if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From pricelist Where " + selection;
			        } else {
			        	selection = "Select * From pricelist";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
			      // Takes four arguments in order: price list for PRL, store for the reserv sum,
			      // store for the ostatki filter, and parent group. The id in the URI is the order
			      // being edited: its own reservations are excluded, so zakazano counts only
			      // quantities reserved by other orders.
			      case worktable09_ID: //uri = com.provider.mobitrade/worktable/#
	        	 selection = "SELECT DISTINCT NOM.name as goodname, NOM.sid as goodcode, NOM.artikul as goodartikul, NOM.barcode as goodbarcode, NOM.isgroup as goodgroup, PRL.value as price, OST.ostatok as ostatok, RES.zakazano as zakazano FROM nomenclature as NOM inner join ostatki as OST on NOM.sid = OST.good left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good left outer join (SELECT good, SUM(reserv) as zakazano FROM reserv WHERE zakazcode <> "+uri.getLastPathSegment()+" AND store = ? GROUP BY good) as RES on NOM.sid = RES.good WHERE (store = ? and NOM.parent = ? and NOM.isgroup = 0) ORDER BY NOM.isgroup DESC, NOM.name";
		    		 break;
			   case spiskons10: //uri = com.provider.mobitrade/spiskons
				if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From spcons Where " + selection;
			        } else {
			        	selection = "Select * From spcons";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;

			    case promoakcii11:
				if (!TextUtils.isEmpty(selection)) {	            
		            selection = "Select * From akcii Where " + selection;
		        } else {
		        	selection = "Select * From akcii";
		        }
		        if (!TextUtils.isEmpty(sortOrder)) {
		            selection = selection + " ORDER BY " + sortOrder;
		        }
		    	break;
  			    // The caller's selection is appended right after the id test with only a space, so
  			    // it must begin with its own connective: selection "AND active = 1" on
  			    // promoakcii/5 gives "Select * From akcii WHERE _id = 5 AND active = 1". The same
  			    // rule applies to every id case below built this way.
  			    case promoakcii11_ID:
  			    	if (!TextUtils.isEmpty(selection)) {	            
  			    		selection = "Select * From akcii WHERE _id = " + uri.getLastPathSegment() + " " + selection;
  			    	} else selection = "Select * From akcii WHERE _id = " + uri.getLastPathSegment();
  			    	
  			    	if (!TextUtils.isEmpty(sortOrder)) {
  			            selection = selection + " ORDER BY " + sortOrder;
  			        }
  			      break;
			    case price12:
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From price WHERE " + selection;
			        } else {
			        	selection = "Select * From price";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
			    case sklad13:
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From stores WHERE " + selection;
			        } else {
			        	selection = "Select * From stores";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
			    case sklad13_ID:
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From stores WHERE _id = " + uri.getLastPathSegment() + " " + selection;
			        } else selection = "Select * From stores WHERE _id = " + uri.getLastPathSegment();
			        
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
			    case plan14: 
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From plans WHERE " + selection;
			        } else {
			        	selection = "Select * From plans";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
			    // Fixed statement with a single territory placeholder; rows come back per debt
			    // document with the retail name, sorted by retail name then document date.
			    case debts15: //дебиторка debts
	        	 selection = "SELECT debts.retail, debts.docnum, debts.docdate, debts.begindebt, debts.debt, debts.user, retails.name FROM debts, retails WHERE debts.territory = ? AND debts.retail = retails.sid ORDER BY retails.name, debts.docdate";
			      break;
			    case kontragent16:
			    	if (!TextUtils.isEmpty(selection)) {	            
			            selection = "Select * From retails WHERE " + selection;
			        } else {
			        	selection = "Select * From retails";
			        }
			        if (!TextUtils.isEmpty(sortOrder)) {
			            selection = selection + " ORDER BY " + sortOrder;
			        }
			      break;
			      case confirm17:
					   if (!TextUtils.isEmpty(selection)) {	            
				            selection = "Select * From confirm WHERE " + selection;
				        } else {
				        	selection = "Select * From confirm";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
				      case ostatki18:
						   if (!TextUtils.isEmpty(selection)) {	            
					            selection = "Select * From ostatki WHERE " + selection;
					        } else {
					        	selection = "Select * From ostatki";
					        }
					        if (!TextUtils.isEmpty(sortOrder)) {
					            selection = selection + " ORDER BY " + sortOrder;
					        }
					      break;
                  // Takes no arguments; returns the distinct retailcode values present in debts
                  // for which retails has no row with that code.
                  case chretails19:
			    	  selection = "SELECT DISTINCT retailcode FROM debts WHERE retailcode not in (SELECT retailcode FROM retails)";
				      break;
	              // Returns the distinct goodscode values in ostatki with no nomenclature row
	              // whose goodcode matches.
	              case chnomenclature20:
				    	  selection = "SELECT DISTINCT goodscode FROM ostatki WHERE goodscode not in (SELECT goodcode FROM nomenclature)";
					      break;
	              // Returns parent codes referenced by nomenclature rows for which no nomenclature
	              // row carries that code, leaving out empty parent codes.
	              case chnomparent21:
				    	  selection = "SELECT DISTINCT goodparentcode FROM nomenclature WHERE goodparentcode not in (SELECT goodcode FROM nomenclature) AND goodparentcode <> ''";
					      break;
	              // One placeholder, the price list; every nomenclature row is returned, with
	              // price null where that list has no value for the good.
	              case notakcpr22:
				    	  selection = "SELECT DISTINCT NOM.name as goodname, NOM.code as goodcode, NOM.sid as sid, PRL.value as price FROM nomenclature as NOM left outer join (SELECT value, good FROM price WHERE price = ?) as PRL on NOM.sid = PRL.good";
				    	  break;
	              // One placeholder for the plan period plper; only plans whose tcode matches a
	              // territory sid are kept, ordered by territory name then plan group.
	              case plans23:
				     selection = "Select plans.plgrp, plans.plkol, plans.plupk, plans.plsum, plans.plpln, plans.plvyp, plans.pledp, plans.pldop, plans.plvdn, territory.sid AS tercode, territory.name AS tername From plans, territory Where plans.plper = ? AND plans.tcode = territory.sid ORDER BY territory.name, plans.plgrp";
				    	  break;
	              // sortOrder is ignored for this path, so any ordering must be written into the
	              // selection text, and a null or empty selection leaves no statement to run.
	              case rawquery24:
				    	  //selection is executed as the SQL text itself
					      break;
	              case retailmar25:
					   if (!TextUtils.isEmpty(selection)) {	            
				            selection = "Select * From retailmar WHERE " + selection;
				        } else {
				        	selection = "Select * From retailmar";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
	              case specdate26:
					   if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM specdate WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM specdate";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
	              case reserv28:
					   if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM reserv WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM reserv";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
					      break;
	              case pko29:
					   if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM pko WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM pko";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
					      break;
			      case saledocs30: 
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM saledocs WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM saledocs";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case geo31: 
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM geoinfo WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM geoinfo";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      // Here the id is matched against _id, while delete on the same path form matches
			      // docid.
			      case geo31_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From geoinfo WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From geoinfo WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;
			      case reptask32:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM reptask WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM reptask";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case reptask32_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From reptask WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From reptask WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;
 			      case users33:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM users WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM users";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case users33_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From users WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From users WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;
 			      case kassy34:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM kassy WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM kassy";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case kassy34_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From kassy WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From kassy WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;

 			      case imess36:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM imess WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM imess";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case imess36_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From imess WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From imess WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;
 			      case system38:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM system WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM system";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case system38_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From system WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From system WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;
 			      case vcln39:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM vcln WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM vcln";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case vcln39_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From vcln WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From vcln WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break;

 			      case akciigoods40:
					    if (!TextUtils.isEmpty(selection)) {	            
				            selection = "SELECT * FROM akciigoods WHERE " + selection;
				        } else {
				        	selection = "SELECT * FROM akciigoods";
				        }
				        if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
				      break;
			      case akciigoods40_ID:
				    	if (!TextUtils.isEmpty(selection)) {	            
				    		selection = "Select * From akciigoods WHERE _id = " + uri.getLastPathSegment() + " " + selection;
				    	} else selection = "Select * From akciigoods WHERE _id = " + uri.getLastPathSegment();
				    	
				    	if (!TextUtils.isEmpty(sortOrder)) {
				            selection = selection + " ORDER BY " + sortOrder;
				        }
			    	break; 


	    // Covers codes with no case above as well as NO_MATCH, for example worktable without an id
	    // or territory/3.
	    default:
	      throw new IllegalArgumentException("Wrong uri: " + uri);
	    }
		// selectionArgs are bound to the placeholders of the final text from left to right, so
		// their count and order must follow the chosen statement, including any placeholders in
		// the caller's own selection fragment.
		db = dbHelper.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selection, selectionArgs);
	    cursor.getCount(); // runs the statement now, as the platform's ContentResolver does
	    return cursor;
	}

	/**
	 * Updates rows of the table chosen by the path and returns the number changed. Collection
	 * codes forward selection and selectionArgs unchanged; id codes replace the caller's selection
	 * with a test on _id, while selectionArgs are still forwarded, so for those paths they must be
	 * null or empty because "_id = 5" has no placeholders.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
	    // Set by every accepted case; a path that is matched but has no case throws rather than
	    // returning 0.
	    int cnt = 0;
	    // Opened before the switch, so an unknown path still opens the database before the
	    // exception.
	    db = dbHelper.getWritableDatabase();
		  switch (uriMatcher.match(uri)) {
		  case territory01:
			    cnt = db.update("territory", values, selection, selectionArgs);
		    break;
		  case documents02:
			    cnt = db.update("vizits", values, selection, selectionArgs);
		    break;
		  case documents02_ID:
			    // The id path ignores the caller's selection entirely: documents/9 updates only
			    // the vizits row with _id 9.
			    cnt = db.update("vizits", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
		    break;
		  case doccontents03:
			    cnt = db.update("zakaz", values, selection, selectionArgs);
			    break;
		  case nomenclature06:
			    cnt = db.update("nomenclature", values, selection, selectionArgs);
		    break;
		  case nomenclature06_ID:
			    cnt = db.update("nomenclature", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
			    break;
		  case pricelist08:
			    cnt = db.update("pricelist", values, selection, selectionArgs);
		    break;
		  case pricelist08_ID:
			    cnt = db.update("pricelist", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
			    break;  
		  case spiskons10:
			    cnt = db.update("spcons", values, selection, selectionArgs);
		    break;
		  case promoakcii11:
			    cnt = db.update("akcii", values, selection, selectionArgs);
		    break;
		  case price12:
			    cnt = db.update("price", values, selection, selectionArgs);
		    break;
		  case price12_ID:
			    cnt = db.update("price", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
			    break;  
		  case sklad13:
			    cnt = db.update("stores", values, selection, selectionArgs);
		    break;
		  case debts15:
			    cnt = db.update("debts", values, selection, selectionArgs);
		    break;
		  // Both kontragent and, further down, retails update the retails table; only kontragent
		  // also accepts an id.
		  case kontragent16:
			    cnt = db.update("retails", values, selection, selectionArgs);
			    break;
		  case kontragent16_ID:
			    cnt = db.update("retails", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
			    break;  
		  case ostatki18:
			    cnt = db.update("ostatki", values, selection, selectionArgs);
			    break;
		  case reptask32:
			    cnt = db.update("reptask", values, selection, selectionArgs);
			    break;
		      case imess36:
			    cnt = db.update("imess", values, selection, selectionArgs);
			    break;
		      case retails37:
				    cnt = db.update("retails", values, selection, selectionArgs);
				    break;
		      case system38:
				    cnt = db.update("system", values, selection, selectionArgs);
				    break;
		      case geo31:
				    cnt = db.update("geoinfo", values, selection, selectionArgs);
				    break;
		      case pko29:
				    cnt = db.update("pko", values, selection, selectionArgs);
				    break;
		      case pko29_ID:
				    cnt = db.update("pko", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
				    break;
		      case saledocs30:
				    cnt = db.update("saledocs", values, selection, selectionArgs);
				    break;
		      case saledocs30_ID:
				    cnt = db.update("saledocs", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
				    break;
		      case users33:
				    cnt = db.update("users", values, selection, selectionArgs);
				    break;
		      case users33_ID:
			    cnt = db.update("users", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
			    break;
		      case kassy34:
				    cnt = db.update("kassy", values, selection, selectionArgs);
				    break;
		      case vcln39:
				    cnt = db.update("vcln", values, selection, selectionArgs);
				    break;
		      case vcln39_ID:
				    cnt = db.update("vcln", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
				    break;
		      case akciigoods40:
				    cnt = db.update("akciigoods", values, selection, selectionArgs);
				    break;
		      case akciigoods40_ID:
				    cnt = db.update("akciigoods", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
				    break;
		      case targets41:
				    cnt = db.update("targets", values, selection, selectionArgs);
				    break;
		      case targets41_ID:
				    cnt = db.update("targets", values, "_id = " + uri.getLastPathSegment(), selectionArgs);
				    break;

		  // Reached by NO_MATCH and by paths such as nomgroup, specprice, plan, confirm, retailmar
		  // or reserv, which have no update case.
		  default:
		    throw new IllegalArgumentException("Wrong uri: " + uri);
		  }

		return cnt;
	}

	/**
	 * Inner class, so it reads DATABASE_NAME and DATABASE_VERSION from the enclosing provider
	 * instance; SQLiteOpenHelper calls onCreate for a new file or onUpgrade when the stored
	 * version is lower.
	 */
	private class DBHelper extends SQLiteOpenHelper {

	    public DBHelper(Context context) {
	      
	      // A null cursor factory makes SQLite use the standard cursor class.
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    /**
	     * Builds the schema for a new database file. Each table is dropped before being created,
	     * so rerunning this on an existing file would discard its rows.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	// These three tables are dropped here apart from the list below.
	    	db.execSQL("DROP TABLE IF EXISTS tempzak");
	    	db.execSQL("DROP TABLE IF EXISTS confirm");
	    	db.execSQL("DROP TABLE IF EXISTS reqelem");
	    	// Each list entry is read as a String array: index 0 is a table name and index 1, when
	    	// present, is the text placed after "create table", which must therefore start with
	    	// the table name and its column list.
	    	MTUtils mtl = new MTUtils();
	    	ArrayList queries = mtl.getDBStricture();
	    	
	    	// Entries are handled in list order, so a table that the list creates twice keeps only
	    	// the later definition.
	    	for (int i = 0; i < queries.size(); i++) {
	    		db.execSQL("DROP TABLE IF EXISTS " + ((String[]) queries.get(i))[0]);
		        // An entry with a single element only drops that table; nothing is created for it.
		        if(((String[]) queries.get(i)).length >= 2){
			        db.execSQL("create table " + ((String[]) queries.get(i))[1]);
		        }
	    	}	    	
	    }

	    /**
	     * Applies schema steps one version at a time, from the version after oldVersion up to and
	     * including newVersion, so a database several versions behind receives every intermediate
	     * step in order.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion,
	                          int newVersion) {

	      // Example: with oldVersion 110 and newVersion 113 the loop visits 110 to 113, skips 110,
	      // then adds delivnom, recreates targets and adds outofroute.
	      for (int i = oldVersion; i <= newVersion; i ++) {
	    	  // oldVersion's own step is already in the stored schema, so it is skipped; versions
	    	  // 106 and 109 have no branch and change nothing.
	    	  if(i != oldVersion){
	    		  // Each ADD COLUMN step leaves existing rows with null in the new column.
	    		  if(i==102){
	  		    	db.execSQL("ALTER TABLE retails ADD COLUMN position text;");
	    	    	  }
	    		  if(i==103){
	  		    	db.execSQL("ALTER TABLE retails ADD COLUMN comment text;");
	    	    	  };
	    		  if(i==104){
	  		    	db.execSQL("ALTER TABLE retails ADD COLUMN category text;");
	    	    	  };
	    		  if(i==105){
	  		    	db.execSQL("ALTER TABLE vizits ADD COLUMN comment text;");
	    		  	db.execSQL("ALTER TABLE saledocs ADD COLUMN comment text;");  		    	
	    	    	  };
	    		  if(i==107){
	  		    	db.execSQL("ALTER TABLE vizits ADD COLUMN summaskidki real;");
	  		    	db.execSQL("ALTER TABLE vizits ADD COLUMN summabezskidki real;");  		    	
	    	    	  }; 
	    		  if(i==108){
	  		    	db.execSQL("ALTER TABLE vizits ADD COLUMN delivdate integer;");
	    	    	  };
	    		  // Version 110 drops and recreates akciigoods, so any rows already stored there
	    		  // are lost during the upgrade.
	    		  if(i==110){
					    db.execSQL("DROP TABLE IF EXISTS akciigoods");
					    db.execSQL("create table akciigoods (" + "_id integer primary key autoincrement, "
						    		  + "idakcii text,"
						    		  + "gcode text );");

	    	    	  };
	    		  if(i==111){
	  		    	db.execSQL("ALTER TABLE vizits ADD COLUMN delivnom text;");
	    	    	  };
	    		  // Version 112 likewise rebuilds targets from nothing, discarding earlier
	    		  // contents, with one text key pair and numeric plan and sales columns.
	    		  if(i==112){
	    			    db.execSQL("DROP TABLE IF EXISTS targets");
	    			    db.execSQL("create table targets (" + "_id integer primary key autoincrement, "
	    				    		  + "territory text, "
	    				    		  + "retail text, "
	    				    		  + "datevizit integer, "
	    				    		  + "workdays integer, "
	    				    		  + "planqty real, "
	    				    		  + "planpack real, "
	    				    		  + "plansum real, "
	    				    		  + "salqty real, "
	    				    		  + "salpack real, "
	    				    		  + "salsum real);");
	    	    	  };
	    		  // The last step matches DATABASE_VERSION; a higher version needs a new branch
	    		  // after this one.
	    		  if(i==113){
	  		    	db.execSQL("ALTER TABLE vizits ADD COLUMN outofroute integer;");
	    		  };
	    		  
	    	  }
	      }
	    }
	  }

}
