/*
 * Stores an order-taking data set in one on-device SQLite database: reference tables (outlets,
 * goods, territories, warehouses, price lists, special prices, promotions, stock, debts, plans)
 * sit alongside visit headers, order lines and a quote table. The nested helper builds the schema
 * when the file is first created and rebuilds a few tables on upgrade. The adapter methods insert,
 * update, delete and query rows through the shared db field. That field is set only by open() or
 * openReadOnly(), so one of them must run before any data method, and close() ends the session.
 * Most incoming values arrive as strings and are parsed to numbers or turned into 0/1 flags before
 * they are stored.
 */
package com.priritix.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds one helper and one open database handle per instance, so each instance should be opened
 * and closed by the code that created it.
 */
public class DBAdapter {

    /**
     * Name of the text column in the quote table; it is also used in the count and select queries
     * of getAllEntries and getRandomEntry.
     */
    public static final String KEY_QUOTE = "Quote";
    /**
     * Primary key column shared by every table here; update and delete methods build their WHERE
     * clauses from it.
     */
    public static final String KEY_ROWID = "_id";


    private static final String TAG = "mobiTRADELogs";


    private static final String DATABASE_NAME = "mobiDB";
    private static final String DATABASE_TABLE = "tblRandomQuotes";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade when it is higher. onUpgrade only rebuilds tables when the old version is below 5,
     * so raising it from 5 or later changes no schema unless onUpgrade is extended.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Created in the constructor; getWritableDatabase and getReadableDatabase on it decide whether
     * onCreate or onUpgrade runs.
     */
    private DatabaseHelper DBHelper;
    /**
     * Stays null until open() or openReadOnly() runs; every data method dereferences it.
     */
    private SQLiteDatabase db;
    private final Context context;

    /**
     * Overwritten by getRandomEntry with the current quote count.
     */
    int id = 0;


    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Supplies the database name and version to SQLiteOpenHelper and defines the full schema; it
     * is private, so only this adapter opens the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table is dropped before it is created, so these statements also succeed on a
            // file that already holds the tables. tempzak and reqelem are dropped here without
            // being recreated; initTempzak builds tempzak when it is needed.
            db.execSQL("DROP TABLE IF EXISTS tempzak");
            db.execSQL("DROP TABLE IF EXISTS confirm");
            db.execSQL("create table confirm (_id integer primary key autoincrement, " +
                    "tablename text, " +
                    "ver integer, " +
                    "code text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS reqelem");
            db.execSQL("DROP TABLE IF EXISTS retails");
            // The seven vs* columns hold one 0/1 visit flag per weekday, filled from the route
            // string in insertRetail and updateRetail.
            db.execSQL("create table retails (_id integer primary key autoincrement, " +
                    "retailname text," +
                    "retailcode text," +
                    "retailaddres text," +
                    "ver integer," +
                    "vspn integer," +
                    "vsvt integer," +
                    "vssr integer," +
                    "vsct integer," +
                    "vspt integer," +
                    "vssb integer," +
                    "vsvs integer\t" +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS debts");
            db.execSQL("create table debts (_id integer primary key autoincrement, " +
                    "retailcode text," +
                    "territorycode text," +
                    "docnum text," +
                    "docdate text," +
                    "begindebt real," +
                    "debt real " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS spcons");
            db.execSQL("create table spcons (_id integer primary key autoincrement, " +
                    "retailcode text," +
                    "territorycode text," +
                    "day integer," +
                    "docum integer " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS nomenclature");
            db.execSQL("create table nomenclature (_id integer primary key autoincrement, " +
                    "goodname text," +
                    "goodcode text," +
                    "goodparent text," +
                    "goodparentcode text," +
                    "goodunit text," +
                    "ver integer," +
                    "goodgroup integer );");

            db.execSQL("DROP TABLE IF EXISTS territory");
            db.execSQL("create table territory (_id integer primary key autoincrement, " +
                    "tercode text," +
                    "tername text," +
                    "scode text );");

            db.execSQL("DROP TABLE IF EXISTS sklady");
            db.execSQL("create table sklady (_id integer primary key autoincrement, " +
                    "skladcode text," +
                    "skladname text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS pricelist");
            db.execSQL("create table pricelist (_id integer primary key autoincrement, " +
                    "osnovnoi integer," +
                    "pricecode text," +
                    "pricename text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS specprice");
            db.execSQL("create table specprice (_id integer primary key autoincrement, " +
                    "pricecode text," +
                    "goodscode text," +
                    "prioritet integer," +
                    "retailcode text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS akcii");
            db.execSQL("create table akcii (_id integer primary key autoincrement, " +
                    "promocode text," +
                    "promoname text," +
                    "tcode text," +
                    "datestart text," +
                    "datestop text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS vizits");
            // One row per visit or order header; insertUpdateZakaz, insertZakaz and the
            // updateZakaz* methods write it, and getZakaz reads it back joined with outlets and
            // price lists.
            db.execSQL("create table vizits (_id integer primary key autoincrement, " +
                    "modify integer," +
                    "retailcode text," +
                    "pricecode text," +
                    "tercode text," +
                    "nomerzakaza text," +
                    "datazakaza text," +
                    "summazakaza real," +
                    "cons integer," +
                    "schetfactura integer," +
                    "merch integer," +
                    "photo integer," +
                    "geogps text," +
                    "geowifi text," +
                    "geogsm text," +
                    "promocode text," +
                    "promozakaz integer," +
                    "osnzakaz text," +
                    "status integer," +
                    "datein text," +
                    "dateout text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS price");
            db.execSQL("create table price (_id integer primary key autoincrement, " +
                    "goodscode text," +
                    "pricecode text," +
                    "ver integer," +
                    "price real " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS ostatki");
            db.execSQL("create table ostatki (_id integer primary key autoincrement, " +
                    "goodscode text," +
                    "skladcode text," +
                    "ostatok real," +
                    "reserv real " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS zakaz");
            // Order lines: zakazcode groups the lines of one order, and updateTabZakaz and
            // deleteZakazTable select on it.
            db.execSQL("create table zakaz (_id integer primary key autoincrement, " +
                    "zakazcode integer," +
                    "goodscode text," +
                    "territorycode text," +
                    "zakaz real," +
                    "price real " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS merch");
            db.execSQL("create table merch (_id integer primary key autoincrement, " +
                    "goodscode text," +
                    "territorycode text," +
                    "ostatok real," +
                    "price real " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS plans");
            db.execSQL("create table plans (_id integer primary key autoincrement, " +
                    "tcode text," +
                    "plper text," +
                    "plgrp text," +
                    "plkol real," +
                    "plupk real," +
                    "plsum real," +
                    "plpln real," +
                    "plvyp real," +
                    "pledp text," +
                    "pldop real," +
                    "plvdn real );");

            // Quote table that getAllEntries and getRandomEntry read; clearStaticTable does not
            // rebuild it.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " +
                    KEY_QUOTE + " text );");
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Despite the log text, only confirm, debts, spcons, merch and plans are rebuilt, and
            // only when the old version is below 5. All other tables keep their rows and columns.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");


            // An install already at version 5 or later skips this block entirely, so its tables
            // stay as they are.
            if(oldVersion<5)
            {
            db.execSQL("DROP TABLE IF EXISTS tempzak");
            db.execSQL("DROP TABLE IF EXISTS confirm");
            db.execSQL("create table confirm (_id integer primary key autoincrement, " +
                    "tablename text, " +
                    "ver integer, " +
                    "code text " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS reqelem");
            db.execSQL("DROP TABLE IF EXISTS debts");
            db.execSQL("create table debts (_id integer primary key autoincrement, " +
                    "retailcode text," +
                    "territorycode text," +
                    "docnum text," +
                    "docdate text," +
                    "begindebt real," +
                    "debt real " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS spcons");
            db.execSQL("create table spcons (_id integer primary key autoincrement, " +
                    "retailcode text," +
                    "territorycode text," +
                    "day integer," +
                    "docum integer " +
                    ");");

            db.execSQL("DROP TABLE IF EXISTS merch");
            db.execSQL("create table merch (_id integer primary key autoincrement, " +
                    "goodscode text," +
                    "territorycode text," +
                    "ostatok real," +
                    "price real " +
                    ");");

             db.execSQL("DROP TABLE IF EXISTS plans");
            db.execSQL("create table plans (_id integer primary key autoincrement, " +
                    "tcode text," +
                    "plper text," +
                    "plgrp text," +
                    "plkol real," +
                    "plupk real," +
                    "plsum real," +
                    "plpln real," +
                    "plvyp real," +
                    "pledp text," +
                    "pldop real," +
                    "plvdn real );");


            }

        }

    }




    public DBAdapter open() throws SQLException {
        // Opens the database for writing, creating it via onCreate or upgrading it via onUpgrade
        // on first use. It returns this so a caller can write new DBAdapter(ctx).open() in one
        // expression.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public DBAdapter openReadOnly() throws SQLException {
        // SQLiteOpenHelper usually hands back the same writable database here and falls back to
        // read-only only when the file cannot be opened for writing. In that case the insert and
        // update methods would fail.
        db = DBHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        // Closes the helper's database. The db field still points at it afterwards, so open() must
        // be called again before any further data method.
        DBHelper.close();
    }

    //---insert a quote into the database---
    public long insertQuote(String Quote) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_QUOTE, Quote);
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Stores the warehouse code of the territory in scode; getSkladCodeByTerritory reads it back.
     */
    public long insertTerritory(String tcode, String tname, String scode) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tercode", tcode);
        initialValues.put("tername", tname);
        initialValues.put("scode", scode);
        return db.insert("territory", null, initialValues);
    }

    /**
     * dSumDoc and dDolg are parsed with Double.parseDouble before anything is written, so a
     * non-numeric value throws and no row is inserted; for example "1500.50" is stored as 1500.5.
     */
    public long insertDebt(String rcode, String territory, String dNomDoc, String dDataDoc, String dSumDoc, String dDolg) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", rcode);
        initialValues.put("territorycode", territory);
        initialValues.put("docnum", dNomDoc);
        initialValues.put("docdate", dDataDoc);
        initialValues.put("begindebt", Double.parseDouble(dSumDoc));
        initialValues.put("debt", Double.parseDouble(dDolg));
        return db.insert("debts", null, initialValues);
    }

    /**
     * ver must be an integer string or Integer.parseInt throws. ggroup equal to "1" stores 1 and
     * any other string stores 0, while a null ggroup throws.
     */
    public long insertNomenclature(String gcode, String gname, String gparentcode, String gparent, String gunit, String ggroup, String ver) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("goodname", gname);
        initialValues.put("goodcode", gcode);
        initialValues.put("goodparent", gparent);
        initialValues.put("goodparentcode", gparentcode);
        initialValues.put("goodunit", gunit);
        initialValues.put("ver", Integer.parseInt(ver));
        if (ggroup.equals("1")) initialValues.put("goodgroup", 1);
        else initialValues.put("goodgroup", 0);
        return db.insert("nomenclature", null, initialValues);
    }

    /**
     * Overwrites every column of the row with this _id. The return value is the number of rows
     * changed, 0 when no row has that id.
     */
    public long updateNomenclature(int id, String gcode, String gname, String gparentcode, String gparent, String gunit, String ggroup, String ver) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("goodname", gname);
        initialValues.put("goodcode", gcode);
        initialValues.put("goodparent", gparent);
        initialValues.put("goodparentcode", gparentcode);
        initialValues.put("goodunit", gunit);
        initialValues.put("ver", Integer.parseInt(ver));
        if (ggroup.equals("1")) initialValues.put("goodgroup", 1);
        else initialValues.put("goodgroup", 0);
        return db.update("nomenclature", initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * An idzakaza of 0 marks a header not yet stored, so the method inserts it; any other value
     * updates that row. The result is the new row id after an insert, or the count of updated rows
     * after an update.
     */
    public long insertUpdateZakaz(ZakazData zakaz) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", zakaz.retailcode);
        initialValues.put("tercode", zakaz.tercode);
        initialValues.put("nomerzakaza", zakaz.nomerzakaza);
        initialValues.put("datazakaza", zakaz.datazakaza);
        initialValues.put("pricecode", zakaz.pricecode);
        initialValues.put("datein", zakaz.datein);
        initialValues.put("dateout", zakaz.dateout);
        initialValues.put("promocode", zakaz.promocode);
        initialValues.put("summazakaza", zakaz.summazakaza);
        initialValues.put("cons", zakaz.cons);
        initialValues.put("schetfactura", zakaz.schetfactura);
        initialValues.put("status", zakaz.status);
        long retcode;
        if (zakaz.idzakaza == 0) {
            retcode = db.insert("vizits", null, initialValues);
            // the new row has the highest id
            Cursor c = db.rawQuery("SELECT MAX(_id) as idzak FROM vizits", null);
            if (c.moveToFirst()) {
                // The id is written back into the passed object, so a second call with the same
                // object updates the row instead of inserting a duplicate.
                zakaz.idzakaza = c.getInt(c.getColumnIndex("idzak"));
            }

        } else retcode = db.update("vizits", initialValues, KEY_ROWID + " = " + zakaz.idzakaza, null);
        return retcode;
    }

    /**
     * zkonsig and zschetfaktura become 1 only when equal to "1" and 0 otherwise. zsumdoc must
     * parse as a double. status and promocode are not set, so they stay NULL in the new row.
     */
    public long insertZakaz(String rcode,
                            String tcode,
                            String znomdoc,
                            String zdatadoc,
                            String zkonsig,
                            String zschetfaktura,
                            String zsumdoc,
                            String zpcode,
                            String datein,
                            String dateout

    ) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", rcode);
        initialValues.put("tercode", tcode);
        initialValues.put("nomerzakaza", znomdoc);
        initialValues.put("datazakaza", zdatadoc);
        initialValues.put("pricecode", zpcode);
        initialValues.put("datein", datein);
        initialValues.put("dateout", dateout);
        initialValues.put("summazakaza", Double.parseDouble(zsumdoc));
        if (zkonsig.equals("1")) initialValues.put("cons", 1);
        else initialValues.put("cons", 0);
        if (zschetfaktura.equals("1")) initialValues.put("schetfactura", 1);
        else initialValues.put("schetfactura", 0);
        return db.insert("vizits", null, initialValues);
    }

    /**
     * Unlike insertZakaz, the flags and sum arrive already typed. It also sets status and dateout
     * but leaves datein and promocode untouched.
     */
    public long updateZakaz(int id, String rcode,
                            String tcode,
                            String znomdoc,
                            String zdatadoc,
                            int zkonsig,
                            int zschetfaktura,
                            Double zsumdoc,
                            String zpcode,
                            int sto,
                            String dateout

    ) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", rcode);
        initialValues.put("tercode", tcode);
        initialValues.put("nomerzakaza", znomdoc);
        initialValues.put("datazakaza", zdatadoc);
        initialValues.put("pricecode", zpcode);
        initialValues.put("summazakaza", zsumdoc);
        initialValues.put("cons", zkonsig);
        initialValues.put("schetfactura", zschetfaktura);
        initialValues.put("status", sto);
        initialValues.put("dateout", dateout);
        return db.update("vizits", initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * Changes only the status column of one visit row and leaves all other columns as they were.
     */
    public long updateZakazSt(int id, int sto) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("status", sto);

        return db.update("vizits", initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * Changes only the order date and arrival time of one visit row.
     */
    public long updateZakazDate(int id, String datazakaza, String datein) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("datazakaza", datazakaza);
        initialValues.put("datein", datein);

        return db.update("vizits", initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * ostatok must parse as a double; the reserv column is always written as 0 here whatever the
     * reserv argument holds.
     */
    public long insertOstatki(String gcode, String scode, String ostatok, String reserv) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("goodscode", gcode);
        initialValues.put("skladcode", scode);
        initialValues.put("ostatok", Double.parseDouble(ostatok));
        initialValues.put("reserv", 0);

        return db.insert("ostatki", null, initialValues);
    }

    /**
     * Rows are matched by order number and goods code, both bound as strings. The count of rows
     * changed is returned, 0 when the order has no line for that goods code yet.
     */
    public long updateTabZakaz(String nomzakaza, String gcode, String terCode, double zakaz, double price) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("zakazcode", nomzakaza);
        initialValues.put("goodscode", gcode);
        initialValues.put("territorycode", terCode);
        initialValues.put("zakaz", zakaz);
        initialValues.put("price", price);


        return db.update("zakaz", initialValues, "zakazcode = ? AND goodscode = ?", new String[]{nomzakaza, gcode});
    }

    /**
     * String-input variant: zakaz and price are parsed with Double.parseDouble, so malformed text
     * throws before the insert.
     */
    public long insertTabZakaz(int nomzakaza, String gcode, String terCode, String zakaz, String price) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("zakazcode", nomzakaza);
        initialValues.put("goodscode", gcode);
        initialValues.put("territorycode", terCode);
        initialValues.put("zakaz", Double.parseDouble(zakaz));
        initialValues.put("price", Double.parseDouble(price));
        return db.insert("zakaz", null, initialValues);
    }

    /**
     * Typed variant of insertTabZakaz for callers that already hold numbers.
     */
    public long insertTabZakazNum(int nomzakaza, String gcode, String terCode, Double zakaz, Double price) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("zakazcode", nomzakaza);
        initialValues.put("goodscode", gcode);
        initialValues.put("territorycode", terCode);
        initialValues.put("zakaz", zakaz);
        initialValues.put("price", price);
        return db.insert("zakaz", null, initialValues);
    }

    public long insertPromo(String acode, String aname, String tcode, String dstart, String dstop) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("promocode", acode);
        initialValues.put("promoname", aname);
        initialValues.put("tcode", tcode);
        // dd.MM.yyyy -> yyyy.MM.dd
        String ddDataStart = "";
        // Characters 6–9 are taken as the year, 3–4 as the month and 0–1 as the day. Any input
        // whose length is not exactly 10 is stored as an empty string.
        if (dstart.length() == 10)
            ddDataStart = dstart.substring(6, 10) + "." + dstart.substring(3, 5) + "." + dstart.substring(0, 2);
        initialValues.put("datestart", ddDataStart);
        String ddDataStop = "";
        if (dstop.length() == 10)
            ddDataStop = dstop.substring(6, 10) + "." + dstop.substring(3, 5) + "." + dstop.substring(0, 2);
        initialValues.put("datestop", ddDataStop);
        return db.insert("akcii", null, initialValues);
    }

    /**
     * Both price and ver are parsed before the update, so either a malformed price or a malformed
     * version aborts it.
     */
    public long updatePrice(int id, String pcode, String gcode, String price, String ver) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("goodscode", gcode);
        initialValues.put("pricecode", pcode);
        initialValues.put("price", Double.parseDouble(price));
        initialValues.put("ver", Integer.parseInt(ver));
        return db.update("price", initialValues, KEY_ROWID + " = " + id, null);
    }

    public long insertSklad(String scode, String sname) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("skladcode", scode);
        initialValues.put("skladname", sname);
        return db.insert("sklady", null, initialValues);
    }

    public long updateSklad(int id, String scode, String sname) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("skladcode", scode);
        initialValues.put("skladname", sname);
        return db.update("sklady", initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * osn "1" marks the main price list; getDefPrice and getPrices fall back to rows with osnovnoi
     * = 1 when an outlet has no special prices.
     */
    public long insertPriceList(String pcode, String pname, String osn) {
        Log.d("addPrice", pcode + " " + pname);
        ContentValues initialValues = new ContentValues();
        initialValues.put("pricecode", pcode);
        initialValues.put("pricename", pname);
        if (osn.equals("1")) initialValues.put("osnovnoi", 1);
        else initialValues.put("osnovnoi", 0);
        return db.insert("pricelist", null, initialValues);
    }

    /**
     * All eight numeric plan fields are parsed with Double.parseDouble, while plper, plgrp and
     * pledp are kept as text. deletePlansTable removes rows by plper.
     */
    public long insertPlan(String tcode,
                           String plper,
                           String plgrp,
                           String plkol,
                           String plupk,
                           String plsum,
                           String plpln,
                           String plvyp,
                           String pledp,
                           String pldop,
                           String plvdn) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tcode", tcode);
        initialValues.put("plper", plper);
        initialValues.put("plgrp", plgrp);
        initialValues.put("plkol", Double.parseDouble(plkol));
        initialValues.put("plupk", Double.parseDouble(plupk));
        initialValues.put("plsum", Double.parseDouble(plsum));
        initialValues.put("plpln", Double.parseDouble(plpln));
        initialValues.put("plvyp", Double.parseDouble(plvyp));
        initialValues.put("pledp", pledp);
        initialValues.put("pldop", Double.parseDouble(pldop));
        initialValues.put("plvdn", Double.parseDouble(plvdn));
        return db.insert("plans", null, initialValues);
    }

    public long updatePriceList(int id, String pcode, String pname, String osn) {
        Log.d("addPrice", pcode + " " + pname);
        ContentValues initialValues = new ContentValues();
        initialValues.put("pricecode", pcode);
        initialValues.put("pricename", pname);
        if (osn.equals("1")) initialValues.put("osnovnoi", 1);
        else initialValues.put("osnovnoi", 0);
        return db.update("pricelist", initialValues, KEY_ROWID + " =" + id, null);
    }

    /**
     * Drops and recreates the scratch table, so every call starts it empty.
     */
    public void initTempzak() {
        db.execSQL("DROP TABLE IF EXISTS tempzak");
        db.execSQL("create table tempzak (_id integer primary key autoincrement, " +
                "goodscode text," +
                "etogruppa int," +
                "gruppaotkryta int," +
                "ostatok real," +
                "rezerv real," +
                "price real," +
                "zakaz real," +
                "summa real " +
                ");");
    }

    /**
     * Rebuilds the nomgroup scratch table from scratch; insertIerarch fills it afterwards, so this
     * must run first.
     */
    public void initNomIerarch() {
        db.execSQL("DROP TABLE IF EXISTS nomgroup");
        db.execSQL("create table nomgroup (_id integer primary key autoincrement, " +
                "goodscode text," +
                "goodsname text," +
                "goodsparentcode text," +
                "gruppaotkryta int," +
                "uroven int," +
                "havestock int," +
                "ostatok real," +
                "rezerv real," +
                "price real," +
                "zakaz real," +
                "summa real " +
                ");");
    }

    /**
     * The table name is concatenated into the SQL, so it must be a plain existing table name.
     * Every row is removed but the table itself remains.
     */
    public void clearTable(String tableName) {
        db.execSQL("DELETE FROM " + tableName);
    }

    public void deleteVizitTable(String znom) {
        // Deletes every visit carrying this order number; the value is passed as a bound argument.
        db.execSQL("DELETE FROM vizits WHERE nomerzakaza = ?", new Object[]{znom});
    }

    /**
     * Removes all plan rows whose plper equals the given value.
     */
    public void deletePlansTable(String znom) {
        db.execSQL("DELETE FROM plans WHERE plper = ?", new Object[]{znom});
    }

    public void deleteVizitTableByID(int znom) {
        // Deletes exactly one visit row by primary key; order lines in the zakaz table are removed
        // separately by deleteZakazTable.
        db.execSQL("DELETE FROM vizits WHERE _id = " + znom);
    }

    public void deleteZakazTable(int znom) {
        // Removes every order line belonging to the given order number.
        db.execSQL("DELETE FROM zakaz WHERE zakazcode = " + znom);
    }

    /**
     * Adds one node of the goods tree to nomgroup with all quantity and money columns zeroed. A
     * null gdCode throws on equals.
     */
    public long insertIerarch(String gcode, String gname, String gdCode, int uroven, int havest) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("goodscode", gcode);
        initialValues.put("goodsname", gname);
        initialValues.put("goodsparentcode", gdCode);
        initialValues.put("uroven", uroven);
        initialValues.put("havestock", havest);
        // top-level groups start expanded
        if (gdCode.equals("")) initialValues.put("gruppaotkryta", 1);
        else initialValues.put("gruppaotkryta", 0);
        initialValues.put("ostatok", 0);
        initialValues.put("rezerv", 0);
        initialValues.put("price", 0);
        initialValues.put("zakaz", 0);
        initialValues.put("summa", 0);
        return db.insert("nomgroup", null, initialValues);
    }

    /**
     * ver must be an integer string; the row records a table name and element code with its
     * version.
     */
    public long insertConfirm(String table, String code, String ver) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tablename", table);
        initialValues.put("code", code);
        initialValues.put("ver", Integer.parseInt(ver));
        return db.insert("confirm", null, initialValues);
    }

    /**
     * Writes a table name and code pair into reqelem.
     */
    public long insertReqElem(String table, String code) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tablename", table);
        initialValues.put("code", code);
        return db.insert("reqelem", null, initialValues);
    }

    /**
     * Rebuilds the same tables as onCreate except the quote table, so all visits, order lines and
     * reference data are lost. tempzak and reqelem are dropped without being recreated.
     */
    public void clearStaticTable() {
        db.execSQL("DROP TABLE IF EXISTS tempzak");
        db.execSQL("DROP TABLE IF EXISTS confirm");
        db.execSQL("create table confirm (_id integer primary key autoincrement, " +
                "tablename text, " +
                "ver integer, " +
                "code text " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS reqelem");
        db.execSQL("DROP TABLE IF EXISTS retails");
        db.execSQL("create table retails (_id integer primary key autoincrement, " +
                "retailname text," +
                "retailcode text," +
                "retailaddres text," +
                "ver integer," +
                "vspn integer," +
                "vsvt integer," +
                "vssr integer," +
                "vsct integer," +
                "vspt integer," +
                "vssb integer," +
                "vsvs integer\t" +
                ");");

        db.execSQL("DROP TABLE IF EXISTS debts");
        db.execSQL("create table debts (_id integer primary key autoincrement, " +
                "retailcode text," +
                "territorycode text," +
                "docnum text," +
                "docdate text," +
                "begindebt real," +
                "debt real " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS spcons");
        db.execSQL("create table spcons (_id integer primary key autoincrement, " +
                "retailcode text," +
                "territorycode text," +
                "day integer," +
                "docum integer " +
                ");");


        db.execSQL("DROP TABLE IF EXISTS nomenclature");
        db.execSQL("create table nomenclature (_id integer primary key autoincrement, " +
                "goodname text," +
                "goodcode text," +
                "goodparent text," +
                "goodparentcode text," +
                "goodunit text," +
                "ver integer," +
                "goodgroup integer );");


        db.execSQL("DROP TABLE IF EXISTS territory");
        db.execSQL("create table territory (_id integer primary key autoincrement, " +
                "tercode text," +
                "tername text," +
                "scode text );");

        db.execSQL("DROP TABLE IF EXISTS sklady");
        db.execSQL("create table sklady (_id integer primary key autoincrement, " +
                "skladcode text," +
                "skladname text " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS pricelist");
        db.execSQL("create table pricelist (_id integer primary key autoincrement, " +
                "osnovnoi integer," +
                "pricecode text," +
                "pricename text " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS specprice");
        db.execSQL("create table specprice (_id integer primary key autoincrement, " +
                "pricecode text," +
                "goodscode text," +
                "prioritet integer," +
                "retailcode text " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS akcii");
        db.execSQL("create table akcii (_id integer primary key autoincrement, " +
                "promocode text," +
                "promoname text," +
                "tcode text," +
                "datestart text," +
                "datestop text " +
                ");");


        db.execSQL("DROP TABLE IF EXISTS vizits");
        db.execSQL("create table vizits (_id integer primary key autoincrement, " +
                "modify integer," +
                "retailcode text," +
                "pricecode text," +
                "tercode text," +
                "nomerzakaza text," +
                "datazakaza text," +
                "summazakaza real," +
                "cons integer," +
                "schetfactura integer," +
                "merch integer," +
                "photo integer," +
                "geogps text," +
                "geowifi text," +
                "geogsm text," +
                "promocode text," +
                "promozakaz integer," +
                "osnzakaz text," +
                "status integer," +
                "datein text," +
                "dateout text " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS price");
        db.execSQL("create table price (_id integer primary key autoincrement, " +
                "goodscode text," +
                "pricecode text," +
                "ver integer," +
                "price real " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS ostatki");
        db.execSQL("create table ostatki (_id integer primary key autoincrement, " +
                "goodscode text," +
                "skladcode text," +
                "ostatok real," +
                "reserv real " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS zakaz");
        db.execSQL("create table zakaz (_id integer primary key autoincrement, " +
                "zakazcode integer," +
                "goodscode text," +
                "territorycode text," +
                "zakaz real," +
                "price real " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS merch");
        db.execSQL("create table merch (_id integer primary key autoincrement, " +
                "goodscode text," +
                "territorycode text," +
                "ostatok real," +
                "price real " +
                ");");

        db.execSQL("DROP TABLE IF EXISTS plans");
        db.execSQL("create table plans (_id integer primary key autoincrement, " +
                "tcode text," +
                "plper text," +
                "plgrp text," +
                "plkol real," +
                "plupk real," +
                "plsum real," +
                "plpln real," +
                "plvyp real," +
                "pledp text," +
                "pldop real," +
                "plvdn real );");

    }


    /**
     * ver must parse as an integer.
     */
    public long insertRetail(String rcode, String rname, String raddres, String mar, String ver) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", rcode);
        initialValues.put("retailname", rname);
        initialValues.put("retailaddres", raddres);
        initialValues.put("ver", Integer.parseInt(ver));

        // one visit flag per weekday, Monday first
        if (mar.length() == 7) {
            // Example: "1010000" sets vspn and vssr to 1 and the other five flags to 0. A route
            // string of any other length writes no flag columns, so they stay NULL.
            if (mar.substring(0, 1).equals("1")) initialValues.put("vspn", 1);
            else initialValues.put("vspn", 0);
            if (mar.substring(1, 2).equals("1")) initialValues.put("vsvt", 1);
            else initialValues.put("vsvt", 0);
            if (mar.substring(2, 3).equals("1")) initialValues.put("vssr", 1);
            else initialValues.put("vssr", 0);
            if (mar.substring(3, 4).equals("1")) initialValues.put("vsct", 1);
            else initialValues.put("vsct", 0);
            if (mar.substring(4, 5).equals("1")) initialValues.put("vspt", 1);
            else initialValues.put("vspt", 0);
            if (mar.substring(5, 6).equals("1")) initialValues.put("vssb", 1);
            else initialValues.put("vssb", 0);
            if (mar.substring(6, 7).equals("1")) initialValues.put("vsvs", 1);
            else initialValues.put("vsvs", 0);
        }

        return db.insert("retails", null, initialValues);
    }

    /**
     * When mar is not 7 characters, the flag columns are left out of the update and keep their
     * previous values.
     */
    public long updateRetail(int id, String rcode, String rname, String raddres, String mar, String ver) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", rcode);
        initialValues.put("retailname", rname);
        initialValues.put("retailaddres", raddres);
        initialValues.put("ver", Integer.parseInt(ver));
        if (mar.length() == 7) {
            if (mar.substring(0, 1).equals("1")) initialValues.put("vspn", 1);
            else initialValues.put("vspn", 0);
            if (mar.substring(1, 2).equals("1")) initialValues.put("vsvt", 1);
            else initialValues.put("vsvt", 0);
            if (mar.substring(2, 3).equals("1")) initialValues.put("vssr", 1);
            else initialValues.put("vssr", 0);
            if (mar.substring(3, 4).equals("1")) initialValues.put("vsct", 1);
            else initialValues.put("vsct", 0);
            if (mar.substring(4, 5).equals("1")) initialValues.put("vspt", 1);
            else initialValues.put("vspt", 0);
            if (mar.substring(5, 6).equals("1")) initialValues.put("vssb", 1);
            else initialValues.put("vssb", 0);
            if (mar.substring(6, 7).equals("1")) initialValues.put("vsvs", 1);
            else initialValues.put("vsvs", 0);
        }

        return db.update("retails", initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * pri "1" stores priority 1, and anything else stores 0. getDefPrice and getPrices sort
     * special prices by this column in descending order, so priority rows come first.
     */
    public long insertOkPrice(String pcode, String rcode, String pri, String gcode) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("pricecode", pcode);
        initialValues.put("retailcode", rcode);
        if (pri.equals("1")) initialValues.put("prioritet", 1);
        else initialValues.put("prioritet", 0);
        initialValues.put("goodscode", gcode);
        return db.insert("specprice", null, initialValues);
    }

    /**
     * day and docum must be integer strings; dostupnostConsignacii later treats a row as usable
     * only when both are above 0.
     */
    public long insertSpCons(String rcode, String tcode, String day, String docum) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("retailcode", rcode);
        initialValues.put("territorycode", tcode);
        initialValues.put("day", Integer.parseInt(day));
        initialValues.put("docum", Integer.parseInt(docum));
        return db.insert("spcons", null, initialValues);
    }

    /**
     * Returns the scode of the first territory row with this code, or an empty string when none
     * matches.
     */
    public String getSkladCodeByTerritory(String tcode) {
        String nowSklad = "";
        String sqlQuery = "SELECT * FROM territory WHERE tercode = ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{tcode});
        if (cursor.moveToFirst()) {
            int psColIndex = cursor.getColumnIndex("scode");
            nowSklad = cursor.getString(psColIndex);
        }
        cursor.close();
        return nowSklad;
    }

    /**
     * COUNT always yields one row, so the first row is read in either branch.
     */
    public int getAllEntries() {

        Cursor cursor = db.rawQuery("SELECT COUNT(" + KEY_QUOTE + ") FROM " + DATABASE_TABLE, null);
        if (cursor.moveToFirst()) {
            return cursor.getInt(0);
        }

        return cursor.getInt(0);
    }

    /**
     * Returns an empty string when the table is empty. Otherwise it draws rand from 0 to count-1
     * and turns 0 into 1: with 5 quotes, nextInt(5) gives 0–4, so _id 1 to 4 can be chosen. The
     * lookup is by _id, not by position.
     */
    public String getRandomEntry() {


        id = getAllEntries();
        if (id == 0)
            return "";
        Random random = new Random();
        int rand = random.nextInt(id);
        if (rand == 0)
            rand++;
        Cursor cursor = db.rawQuery("SELECT " + KEY_QUOTE +
                        " FROM " + DATABASE_TABLE + " WHERE " + KEY_ROWID + " = " + rand
                , null);
        if (cursor.moveToFirst()) {
            return cursor.getString(0);
        }
        return cursor.getString(0);
    }


    /**
     * Runs caller-supplied SQL with bound arguments; the caller receives the cursor and must close
     * it.
     */
    public Cursor getRawQueryResult(String qText, String[] arg) {
        return db.rawQuery(qText, arg);
    }

    /**
     * Passes straight through to SQLiteDatabase.query; a null for any clause omits that clause.
     */
    public Cursor getQueryResult(String table,
                                 String[] columns,
                                 String selection,
                                 String[] selectionArgs,
                                 String groupBy,
                                 String having,
                                 String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * The table and column names are concatenated while the code is bound. The result is the _id
     * of the first matching row, or -1 when nothing matches.
     */
    public int getIdByCode(String code, String table, String colFind) {
        int nom = -1;
        Cursor cursor = db.rawQuery("SELECT _id FROM " + table + " WHERE " + colFind + " = ?", new String[]{code});

        if (cursor.moveToFirst()) {
            nom = cursor.getInt(cursor.getColumnIndex("_id"));
            return nom;

        }
        return nom;
    }

    /**
     * Looks up a price row by the pair of price list code and goods code, returning -1 when the
     * pair is absent; updatePrice needs that id.
     */
    public int getPriceIdByCode(String pcode, String gcode) {
        int nom = -1;
        Cursor cursor = db.rawQuery("SELECT _id FROM price WHERE (pricecode = ? AND goodscode = ?)", new String[]{pcode, gcode});

        if (cursor.moveToFirst()) {
            nom = cursor.getInt(cursor.getColumnIndex("_id"));
            return nom;
        }
        return nom;
    }

    /**
     * Returns the name of the first promotion with this code, or an empty string when none exists.
     */
    public String getPromonameByCode(String promocode) {
        String elm = "";
        Cursor c = db.rawQuery("Select * From akcii Where promocode = ?", new String[]{promocode});
        if (c.moveToFirst()) {
            elm = c.getString(c.getColumnIndex("promoname"));
        }
        return elm;
    }

    /**
     * Returns 0 when no outlet has this code and 1 when one does. It returns 2 when the outlet's
     * name equals a fixed marker text.
     */
    public int haveRetailByCode(String code) {
        Cursor cursor = db.rawQuery("SELECT retailname FROM retails WHERE retailcode = ?", new String[]{code});
        int otv = 0;
        if (cursor.moveToFirst()) {
            otv = 1;
            if (cursor.getString(cursor.getColumnIndex("retailname")).equals("????????????????????? ?????? ??????????????????")) otv = 2;
        }
        return otv;
    }

    /**
     * Same three-way result as haveRetailByCode, applied to goods codes and goods names.
     */
    public int haveNomenclatureByCode(String code) {
        Cursor cursor = db.rawQuery("SELECT goodname FROM nomenclature WHERE goodcode = ?", new String[]{code});
        int otv = 0;
        if (cursor.moveToFirst()) {
            otv = 1;
            if (cursor.getString(cursor.getColumnIndex("goodname")).equals("????????????????????? ?????? ??????????????????")) otv = 2;
        }
        return otv;
    }

    /**
     * True only when at least one spcons row for this outlet and territory pair has both day and
     * docum above zero.
     */
    public boolean dostupnostConsignacii(String rcode, String tcode) {
        boolean rt = false;
        Cursor c = db.rawQuery("Select sp.* " +
                        "From spcons AS sp " +
                        "Where retailcode = ? " +
                        "AND territorycode = ? " +
                        "AND sp.day > 0 AND sp.docum > 0"
                , new String[]{rcode, tcode});
        if (c.getCount() > 0) rt = true;
        c.close();
        return rt;
    }

    /**
     * The implicit join needs a matching outlet and a matching price list code for the visit. When
     * either is absent the cursor is empty and zak stays null.
     */
    public ZakazData getZakaz(int _id) {
        ZakazData zak = null;
        String txt = "SELECT vis.*, rts.retailname, pls.pricename " +
                "FROM vizits AS vis, retails AS rts, pricelist AS pls " +
                "WHERE vis._id = " + _id + " AND vis.retailcode = rts.retailcode " +
                "AND vis.pricecode = pls.pricecode ";
        Log.d("mtLog", txt);
        Cursor c = db.rawQuery(txt, null);
        Log.d("mtLog", "ok" + c.getCount());
        // Column indexes are looked up once before moving the cursor. The date columns are read
        // with getLong, so they are expected to hold numbers rather than text.
        int znomDocColIndex = c.getColumnIndex("_id");
        int zmodColIndex = c.getColumnIndex("modify");
        int rcodColIndex = c.getColumnIndex("retailcode");
        int rnameColIndex = c.getColumnIndex("retailname");
        int pcodColIndex = c.getColumnIndex("pricecode");
        int pnameColIndex = c.getColumnIndex("pricename");
        int tcodeColIndex = c.getColumnIndex("tercode");
        int nomzakaColIndex = c.getColumnIndex("nomerzakaza");
        int datzakColIndex = c.getColumnIndex("datazakaza");
        int sumzakColIndex = c.getColumnIndex("summazakaza");
        int consColIndex = c.getColumnIndex("cons");
        int schfakColIndex = c.getColumnIndex("schetfactura");
        int merchColIndex = c.getColumnIndex("merch");
        int photoColIndex = c.getColumnIndex("photo");
        int geogpsColIndex = c.getColumnIndex("geogps");
        int geowifiColIndex = c.getColumnIndex("geowifi");
        int geogsmColIndex = c.getColumnIndex("geogsm");
        int promkodColIndex = c.getColumnIndex("promocode");
        int promozColIndex = c.getColumnIndex("promozakaz");
        int osnzakColIndex = c.getColumnIndex("osnzakaz");
        int statuColIndex = c.getColumnIndex("status");
        int dateinColIndex = c.getColumnIndex("datein");
        int dateotColIndex = c.getColumnIndex("dateout");
        if (c.moveToFirst()) {
            zak = new ZakazData(0, c.getInt(znomDocColIndex), c.getInt(zmodColIndex), c.getString(rcodColIndex),
                    c.getString(rnameColIndex), c.getString(pcodColIndex), c.getString(pnameColIndex),
                    c.getString(tcodeColIndex), c.getString(nomzakaColIndex), c.getLong(datzakColIndex), c.getString(geogpsColIndex),
                    c.getString(geowifiColIndex), c.getString(geogsmColIndex), c.getString(promkodColIndex), "",
                    c.getString(osnzakColIndex), c.getLong(dateinColIndex), c.getLong(dateotColIndex), "", c.getDouble(sumzakColIndex),
                    0, false, c.getInt(consColIndex), c.getInt(schfakColIndex), c.getInt(merchColIndex), c.getInt(photoColIndex),
                    c.getInt(promozColIndex), c.getInt(statuColIndex), 0, 0, "");
        }
        c.close();

        // These two fields come from separate queries after the main cursor is closed; the
        // promotion name is looked up only when a promotion code is stored.
        zak.dostupnostConsignacii = dostupnostConsignacii(zak.retailcode, zak.tercode);
        if (zak.promocode != null)
            zak.promoname = getPromonameByCode(zak.promocode);

        return zak;
    }

    public String[] getDefPrice(String rcode) {
        // Fallback pair of price code and name, returned unchanged when all three queries below
        // find nothing.
        String[] pr = {"00000000","??????????????? ?????? ??????????????????"};
        // retail-specific prices first, then the main price list, then the fixed default code
        Cursor c = db.rawQuery("Select sp.*,pl.pricename " +
                        "From specprice AS sp, pricelist AS pl " +
                        "Where sp.retailcode = ? AND sp.pricecode = pl.pricecode ORDER BY sp.prioritet DESC"
                , new String[]{rcode});
        Log.d("mtLog", "defPr0 " + c.getCount());

        // The cursor is reassigned only when the previous query found nothing, so the first
        // non-empty query decides the result.
        if (c.getCount() == 0) {
            c = db.rawQuery("Select * From pricelist Where osnovnoi = 1 ORDER BY osnovnoi DESC", null);
        }
        Log.d("mtLog", "defPr1 " + c.getCount());

        if (c.getCount() == 0) {
            c = db.rawQuery("Select * From pricelist Where pricecode = ?", new String[]{"000000001"});
        }
        Log.d("mtLog", "defPr2 " + c.getCount());

        // Only the first row counts; for special prices that is the highest prioritet after the
        // descending sort.
        if (c.moveToFirst()) {
            int pcodeColIndex = c.getColumnIndex("pricecode");
            int pnameColIndex = c.getColumnIndex("pricename");
            pr = new String[]{c.getString(pcodeColIndex), c.getString(pnameColIndex)};
        }
        c.close();
        return pr;
    }

    /**
     * Uses the same fallback chain as getDefPrice but returns every row of the first non-empty
     * query, each as a pricecode and pricename pair. The list is empty when all three queries find
     * nothing.
     */
    public ArrayList<String[]> getPrices(String rcode) {
        ArrayList<String[]> al = new ArrayList<String[]>();
        Cursor c = db.rawQuery("Select sp.*,pl.pricename " +
                        "From specprice AS sp, pricelist AS pl " +
                        "Where sp.retailcode = ? AND sp.pricecode = pl.pricecode ORDER BY sp.prioritet DESC"
                , new String[]{rcode});
        if (c.getCount() == 0) {
            c = db.rawQuery("Select * From pricelist Where osnovnoi = 1 ORDER BY osnovnoi DESC", null);
        }
        if (c.getCount() == 0) {
            c = db.rawQuery("Select * From pricelist Where pricecode = ?", new String[]{"000000001"});
        }

        if (c.moveToFirst()) {
            int pcodeColIndex = c.getColumnIndex("pricecode");
            int pnameColIndex = c.getColumnIndex("pricename");
            do {
                al.add(new String[]{c.getString(pcodeColIndex), c.getString(pnameColIndex)});
            } while (c.moveToNext());

        }
        c.close();
        return al;
    }


}
