/*
 * Holds one retail outlet row for a list: name, code, address, comment, counts, flags stored as
 * ints and the last visit time. All are package-private fields set once by the constructor.
 */
package com.priritix.mobitrade;

public class ListData {
    String retailname;
    String retailcode;
    String retailaddres;
    int regnom;
    String comment;

    String sid;
    int consDay;
    int consDoc;
    int faktDay;
    int faktDoc;
    int retailgroup; // группа клиентов
    int isopen;
    int myretail;
    int hide;
    long lastvisit;

    /**
     * The parameters are in a different order from the fields, since regNom and fcomment follow
     * hidden. Callers must follow this signature order.
     */
    ListData(String rname, String scode, String raddr, String scid, int consignmentDay, int consignment, int factday, int factdoc, int retailGroup, int isOpen, int myRetail, int hidden, int regNom, String fcomment, long flastvisit) {
        retailname = rname;
        retailcode = scode;
        retailaddres = raddr;
        sid = scid;
        consDay = consignmentDay;
        consDoc = consignment;
        faktDay = factday;
        faktDoc = factdoc;
        retailgroup = retailGroup;
        isopen = isOpen;
        myretail = myRetail;
        hide = hidden;
        regnom = regNom;
        comment = fcomment;
        lastvisit = flastvisit;
    }

}
