/*
 * Holds one order line with its price, quantity, sum and discount, linked to a parent group by
 * goodsparentcode; the constructor only copies its arguments into the fields.
 */
package com.priritix.mobitrade;

public class TekZakazTemp {
    String goodsname;
    String goodscode;
    String goodsparentcode;
    double goodscena;
    double goodszakaz;
    double goodssumma;
    double goodsdiscount;

    TekZakazTemp(String _goodsname, String _goodscode, String _goodsparentcode, double _goodscena, double _goodszakaz, double _goodssumma, double _goodsdiscount) {
        goodsname = _goodsname;
        goodscode = _goodscode;
        goodsparentcode = _goodsparentcode;
        goodscena = _goodscena;
        goodszakaz = _goodszakaz;
        goodssumma = _goodssumma;
        goodsdiscount = _goodsdiscount;
    }
}
