/*
 * Holds one row's values for kassaAdapter. The constructor stores each argument in the field of
 * the same name. In the adapter, backgr picks the row layout, while status picks the text colour
 * or, at 100, the name-only form.
 */
package com.priritix.mobitrade;

public class kassaData {

    /**
     * Layout selector read by kassaAdapter: 0, 1, 2 or 100.
     */
    int backgr;
    String retailname;
    String retailcode;
    String tername;
    String nomerpko;
    String datapko;
    double summapko;
    int idpko;
    String idpkostr;
    String osdocid;
    String osdocnom;
    String osdocdata;
    String osdogovor;
    int status; //Стутус для цвета
    int targstatus;
    String result;

    kassaData(int backgr,String retailname, String retailcode, String tername, String nomerpko, String datapko, double summapko,
              int idpko, String idpkostr, String osdocid, String osdocnom, String osdocdata, String osdogovor,
              int status, int targstatus, String result) {

        this.backgr=backgr;
        this.retailname= retailname;
        this.retailcode= retailcode;
        this.tername= tername;
        this.nomerpko= nomerpko;
        this.datapko= datapko;
        this.summapko= summapko;
        this.idpko = idpko;
        this.idpkostr = idpkostr;
        this.osdocid = osdocid;
        this.osdocnom = osdocnom;
        this.osdocdata = osdocdata;
        this.osdogovor = osdogovor;
        this.status = status;
        this.targstatus= targstatus;
        this.result = result;
    }
}
