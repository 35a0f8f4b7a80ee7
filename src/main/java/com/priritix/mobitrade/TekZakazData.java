/*
 * Holds one row of the order list drawn by TekZakazCatalogAdapter. goodstype picks the layout,
 * uroven and gropen drive the indentation and the [+] or [-] marker, and ronly keeps the row off
 * the over-stock layouts. The constructor copies its arguments into the fields, but its parameter
 * order differs from the field order, with goodsdiscount last.
 */
package com.priritix.mobitrade;

public class TekZakazData {

    String goodsname;
    String goodscode;
    int goodstype; // 0 - item, 1- group   2 -header, 3-not found, 4-vazvrat
    double goodscena;
    double goodsostatok;
    double goodsreserv;
    double goodszakaz;
    double goodssumma;
    double goodsdiscount;

    int uroven;
    int gropen; // 0 - group closed, 1 - group opened
    boolean selected;
    boolean ronly;
    String artikul;
    String barcode;

    TekZakazData(String _goodsname, String _goodscode, int _goodstype, double _goodscena, double _goodsostatok, double _goodsreserv, double _goodszakaz, double _goodssumma, int _uroven, int _gropen, boolean _ronly, boolean _selected, String _artikul, String _barcode, double _goodsdiscount) {
        goodsname = _goodsname;
        goodscode = _goodscode;
        goodstype = _goodstype;
        goodscena = _goodscena;
        goodsostatok = _goodsostatok;
        goodsreserv = _goodsreserv;
        goodszakaz = _goodszakaz;
        goodssumma = _goodssumma;
        uroven = _uroven;
        gropen = _gropen;
        ronly = _ronly;
        selected = _selected;
        artikul = _artikul;
        barcode = _barcode;
        goodsdiscount = _goodsdiscount;
    }
}
