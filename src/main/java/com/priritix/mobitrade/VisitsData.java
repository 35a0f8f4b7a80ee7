/*
 * Holds one visit row for VisitsCatalogAdapter; planned picks its layout, and datein and dateout
 * are passed to getReadableTime.
 */
package com.priritix.mobitrade;

public class VisitsData {

    String retailname;
    String retail;
    int planned;
    boolean open;
    int orders;
    long datein;
    long dateout;

    VisitsData(String _retailname, String _retail, int _planned, boolean _open, int _orders, long _datein, long _dateout) {
        retailname = _retailname;
        retail = _retail;
        planned = _planned;
        open = _open;
        orders = _orders;
        datein = _datein;
        dateout = _dateout;
    }
}
